package com.torvavia.vpn.tunnel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.torvavia.vpn.data.ConfigRepository
import com.torvavia.vpn.data.SettingsStore

/** Brings the tunnel up after boot when the user asked for it and nothing needs their answer. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // prepare() is null only while this app's VPN consent stands; no dialog can show at boot.
        if (SettingsStore(context).connectOnBoot && ConfigRepository(context).hasConfig() &&
            VpnService.prepare(context) == null
        ) {
            VpnConnectionService.connect(context)
        }
    }
}
