/*
 * Builds the tunnel's notification from NotificationSettings: it first makes sure the channel
 * exists on Android 8 and later, then sets text, title, application icon and one disconnect action
 * whose PendingIntent sends ACTION_DISCONNECT to the gateway service. The channel is created on
 * every build, which NotificationManager accepts for an id that already exists.
 */
package io.galmefen.easyvpn.sdk

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import io.galmefen.android.extensions.appContext
import io.galmefen.easyvpn.R
import io.galmefen.easyvpn.VpnGateway
import io.galmefen.easyvpn.models.NotificationSettings
import io.galmefen.easyvpn.services.VpnGatewayService

internal object TunnelNotifications {
    private const val CHANNEL_ID = "io.galmefen.easyvpn"
    private const val CHANNEL_NAME = "General"

    fun buildNotification(context: Context, settings: NotificationSettings): Notification {
        ensureChannel(context)
        return NotificationCompat
            .Builder(context, CHANNEL_ID)
            .addAction(
                NotificationCompat.Action(
                    null,
                    settings.disconnectText ?: context.getText(R.string.disconnect),
                    createDisconnectIntent(context)
                )
            )
            .setContentText(settings.content)
            .setContentTitle(settings.title)
            .setSmallIcon(appContext.applicationInfo.icon)
            .build()
    }

    private fun ensureChannel(context: Context) {
        // Notifications channels are a requirement only since Android O (8)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        // Create notification channel for all tunnel notifications
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_MIN
        )
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(channel)
    }

    /**
     * FLAG_IMMUTABLE exists from API 23; request code 0 with FLAG_UPDATE_CURRENT makes every call
     * reuse and refresh the same PendingIntent.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun createDisconnectIntent(context: Context): PendingIntent = PendingIntent.getService(
        context,
        0,
        VpnGateway.getIntent(
            context,
            VpnGatewayService.ACTION_DISCONNECT
        ),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
