package io.galmefen.easyvpn.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Parameters for setting up the notification that appears
 * while the application is using the VPN and the country
 * to which you must connect.
 *
 * @property notificationSettings Style settings for the notification that appears while
 * the application is connected to the VPN.
 *
 * @property country The country to which you need to connect.
 */
@Keep
@Parcelize
data class ConnectionSettings(
    val notificationSettings: NotificationSettings,
    val country: String,
) : Parcelable
