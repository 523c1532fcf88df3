/*
 * Holds the connection, tunneling and login values that Gson fills from a JSON object.
 */
package io.galmefen.easyvpn.api.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The short JSON keys map onto longer property names, for example tun to tunnelingUrl and hash to
 * tunnelingHash.
 */
@Keep
data class Credentials(
    @SerializedName("conn")
    val connManagerUrl: String,

    @SerializedName("password")
    val password: String,

    @SerializedName("hash")
    val tunnelingHash: String,

    @SerializedName("tun")
    val tunnelingUrl: String,

    @SerializedName("username")
    val username: String
)
