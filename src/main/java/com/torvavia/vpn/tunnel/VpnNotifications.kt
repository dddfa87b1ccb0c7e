package com.torvavia.vpn.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.torvavia.vpn.MainActivity
import com.torvavia.vpn.R

/** The status as Home and the notification word it. */
val TunnelStatus.label: String
    get() = when (this) {
        TunnelStatus.Connected -> "Connected"
        TunnelStatus.Connecting -> "Connecting…"
        TunnelStatus.Disconnecting -> "Disconnecting…"
        TunnelStatus.Disconnected -> "Disconnected"
        is TunnelStatus.Error -> "Error: $message"
    }

/** The VPN status channel and the connection service's ongoing notification. */
object VpnNotifications {
    const val CHANNEL_ID = "vpn_status"
    const val NOTIFICATION_ID = 1

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun build(context: Context, status: TunnelStatus): Notification {
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle("FiniteVPN")
            .setContentText(status.label)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }
}
