/*
 * Holds a server's host, port, login and protocol, parsed by Gson and parcelable so it can travel
 * inside Server.
 */
package io.galmefen.easyvpn.api.models

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class ServerDetails(
    @SerializedName("host")
    val host: String,

    @SerializedName("password")
    val password: String,

    @SerializedName("port")
    val port: Int,

    @SerializedName("protocol")
    val protocol: String? = null,

    @SerializedName("username")
    val username: String
) : Parcelable {
    /**
     * Computed on each read and not parcelled; for example, protocol "https" gives true, while
     * null or "http" gives false.
     */
    val ssl get() = protocol == "https"
}
