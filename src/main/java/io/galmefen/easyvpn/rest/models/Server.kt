/*
 * Holds one server record read from JSON by Gson and passed between Android components as a
 * Parcelable.
 */
package io.galmefen.easyvpn.rest.models

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Only country has no default value; load, slots and serverLatency may be null.
 */
@Keep
@Parcelize
data class Server(
    @SerializedName("load")
    val load: Float? = null,
    @SerializedName("slots")
    val slots: Int? = null,
    @SerializedName("serverLatency")
    val serverLatency: Int? = null,
    @SerializedName("country")
    val country: String
) : Parcelable
