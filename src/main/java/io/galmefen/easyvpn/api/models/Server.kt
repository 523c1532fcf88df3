/*
 * Describes a server entry read from JSON that Android components can pass to one another as a
 * Parcelable.
 */
package io.galmefen.easyvpn.api.models

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Only details is non-nullable, while url and via are nullable.
 */
@Keep
@Parcelize
data class Server(
    @SerializedName("details")
    val details: ServerDetails,

    @SerializedName("url")
    val url: String? = null,

    @SerializedName("via")
    val via: String? = null
) : Parcelable
