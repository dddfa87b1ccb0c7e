/*
 * At process start, stores the Application as a global instance, then initializes the tunnel
 * manager and ensures the notification channel exists.
 */
package com.torvavia.vpn

import android.app.Application

import com.torvavia.vpn.tunnel.TunnelManager
import com.torvavia.vpn.tunnel.VpnNotifications

class FiniteVpnApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        TunnelManager.init(this)
        VpnNotifications.ensureChannel(this)
    }

    companion object {
        lateinit var instance: FiniteVpnApp
            private set
    }
}
