package io.galmefen.easyvpn.models

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

/**
 * Style settings for the notification that appears while
 * the application is connected to the VPN.
 *
 * @property title Notification title.
 * @property content Notification content text.
 * @property disconnectText Text of the notification's button for disconnecting
 *      from the VPN. It is optional.
 */
@Keep
@Parcelize
data class NotificationSettings(
    val title: String,
    val content: String,
    val disconnectText: String? = null,
) : Parcelable
