package io.galmefen.easyvpn.api.models

import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * Summary of server. You can get list of servers using [io.galmefen.easyvpn.bases.ApiController.getServerListAsync]
 * or [io.galmefen.easyvpn.bases.ApiController.getServerList]
 *
 * @property country Name of country
 * @property load Load of the server
 * @property serverLatency Latency
 * @property slots Slots of the server
 */
@Keep
@Parcelize
data class ServerSummary(

    @SerializedName("country")
    val country: String,

    @SerializedName("load")
    val load: Float? = null,

    @SerializedName("serverLatency")
    val serverLatency: Int? = null,

    @SerializedName("slots")
    val slots: Int? = null

) : Parcelable
