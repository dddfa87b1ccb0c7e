package com.torvavia.vpn.tunnel

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.torvavia.vpn.data.ConfigRepository
import com.torvavia.vpn.data.SettingsStore
import com.torvavia.vpn.util.DiagnosticsLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that owns the tunnel while it is up: connect brings it up with the saved
 * config and the split-tunnel rules, disconnect takes it down and stops the service. Its
 * notification follows [TunnelManager.status].
 */
class VpnConnectionService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watching = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(VpnNotifications.NOTIFICATION_ID, VpnNotifications.build(this, TunnelManager.status.value))
        if (!watching) {
            watching = true
            val manager = getSystemService(NotificationManager::class.java)
            scope.launch {
                TunnelManager.status.collect {
                    manager?.notify(VpnNotifications.NOTIFICATION_ID, VpnNotifications.build(this@VpnConnectionService, it))
                }
            }
        }
        when (intent?.action) {
            ACTION_CONNECT -> scope.launch {
                val settings = SettingsStore(this@VpnConnectionService)
                val config = ConfigRepository(this@VpnConnectionService)
                    .effectiveConfig(settings.splitMode, settings.splitApps)
                if (config == null) {
                    DiagnosticsLog.log("Connect skipped: no valid configuration saved")
                    stopSelf()
                } else {
                    TunnelManager.bringUp(config)
                }
            }
            ACTION_DISCONNECT -> scope.launch {
                TunnelManager.bringDown()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_CONNECT = "com.torvavia.vpn.action.CONNECT"
        private const val ACTION_DISCONNECT = "com.torvavia.vpn.action.DISCONNECT"

        fun connect(context: Context) = start(context, ACTION_CONNECT)

        fun disconnect(context: Context) = start(context, ACTION_DISCONNECT)

        private fun start(context: Context, action: String) {
            val intent = Intent(context, VpnConnectionService::class.java).setAction(action)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
