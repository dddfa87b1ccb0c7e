// Stand-in for the phone's VPN engine. The WireGuard library's GoBackend needs Android's TUN device
// and wg-go built for Android, which Robolectric (the phone here) lacks, so this Robolectric shadow
// takes its place: it keeps which tunnel is up with which config and fails as the real one does;
// no packets flow. Registered in src/test/resources/robolectric.properties.
package com.wireguard.android.backend

import android.content.Context
import android.net.VpnService
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class, isInAndroidSdk = false)
class ShadowGoBackend {

    @Implementation
    protected fun __constructor__(context: Context) {
        Companion.context = context
    }

    @Implementation
    protected fun getRunningTunnelNames(): Set<String> = current?.let { setOf(it.name) } ?: emptySet()

    @Implementation
    protected fun getState(tunnel: Tunnel): Tunnel.State = if (current === tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    protected fun getVersion(): String = "stand-in"

    @Implementation
    protected fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        if (tunnel === current) for (peer in config!!.peers) {
            val (rx, tx, handshake) = traffic[peer.publicKey] ?: listOf(0L, 0L, upSince)
            stats.add(peer.publicKey, rx, tx, handshake)
        }
        return stats
    }

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val up = if (state == Tunnel.State.TOGGLE) current !== tunnel else state == Tunnel.State.UP
        if (up) {
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            current?.takeIf { it !== tunnel }?.let(::down)
            current = tunnel
            Companion.config = config
            upSince = System.currentTimeMillis()
            tunnel.onStateChange(Tunnel.State.UP)
        } else if (current === tunnel) {
            down(tunnel)
        }
        return getState(tunnel)
    }

    companion object {
        private lateinit var context: Context
        private var current: Tunnel? = null
        private var upSince = 0L

        /** The config the tunnel that is up came up with; null while none is up. */
        var config: Config? = null
            private set

        /** Received, sent and last handshake per peer, as the device would count them. */
        val traffic = mutableMapOf<Key, List<Long>>()

        /** Takes a tunnel left up by an earlier run down, as a reboot would. */
        fun reset() {
            current?.let(::down)
            traffic.clear()
        }

        private fun down(tunnel: Tunnel) {
            current = null
            config = null
            tunnel.onStateChange(Tunnel.State.DOWN)
        }
    }
}
