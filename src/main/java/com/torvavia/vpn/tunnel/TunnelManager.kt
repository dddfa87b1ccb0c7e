package com.torvavia.vpn.tunnel

import android.content.Context
import com.torvavia.vpn.data.ConfigRepository
import com.torvavia.vpn.util.DiagnosticsLog
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bridges to the WireGuard library's [GoBackend], which spins up the real Android
 * VpnService (the system "VPN key" dialog appears on first connect). Exposes a
 * single [TunnelStatus] stream that the UI and foreground service observe.
 */
object TunnelManager {
    private const val TUNNEL_NAME = "finitevpn"

    private lateinit var appContext: Context
    private lateinit var backend: Backend
    private var lastConfig: Config? = null
    // 0 while the tunnel is down.
    @Volatile var connectedSince: Long = 0L
        private set

    private val _status = MutableStateFlow<TunnelStatus>(TunnelStatus.Disconnected)
    val status: StateFlow<TunnelStatus> = _status.asStateFlow()

    fun init(context: Context) {
        // Repeat calls return early, so the backend and the always-on callback are set up only
        // once, with the first context.
        if (::backend.isInitialized) return
        appContext = context.applicationContext
        backend = GoBackend(appContext)
        // Allow Android "Always-on VPN" / tunnel restarts to re-establish the
        // connection without the user opening the app: when the system brings the
        // VpnService up on its own, reconnect using the saved config.
        GoBackend.setAlwaysOnCallback {
            val repo = ConfigRepository(appContext)
            if (repo.hasConfig()) VpnConnectionService.connect(appContext)
        }
        // Reflect the backend's real state on cold start.
        val state = runCatching { backend.getState(tunnel) }.getOrNull()
        // A failed state query yields null and leaves the status Disconnected.
        if (state == Tunnel.State.UP) {
            _status.value = TunnelStatus.Connected
            connectedSince = System.currentTimeMillis()
        }
    }

    /**
     * Initialized when the object loads, so init can query it even though it is declared below
     * init.
     */
    private val tunnel = FiniteTunnel()

    fun getBackendOrNull(): Backend? = if (::backend.isInitialized) backend else null

    fun getActiveTunnel(): Tunnel? = tunnel

    /**
     * Brings the tunnel up using the supplied [config].
     */
    fun bringUp(config: Config) {
        // Kept so bringDown can pass the same config; it stays null if bringUp never ran.
        lastConfig = config
        _status.value = TunnelStatus.Connecting
        // Before init, the lateinit backend throws inside runCatching, which ends in the Error
        // status.
        runCatching { backend.setState(tunnel, Tunnel.State.UP, config) }
            .onSuccess {
                // setState returned cleanly, so the tunnel is up. Reflect that in the UI.
                connectedSince = System.currentTimeMillis()
                _status.value = TunnelStatus.Connected
                DiagnosticsLog.log("Tunnel UP")
            }
            .onFailure {
                _status.value = TunnelStatus.Error(it.message ?: "Failed to connect")
                DiagnosticsLog.log("Connect failed: ${it.message}")
            }
    }

    fun bringDown() {
        _status.value = TunnelStatus.Disconnecting
        runCatching { backend.setState(tunnel, Tunnel.State.DOWN, lastConfig) }
            .onSuccess {
                connectedSince = 0L
                _status.value = TunnelStatus.Disconnected
                DiagnosticsLog.log("Tunnel DOWN")
            }
            .onFailure {
                _status.value = TunnelStatus.Error(it.message ?: "Failed to disconnect")
                DiagnosticsLog.log("Disconnect failed: ${it.message}")
            }
    }

    /**
     * The isInitialized check comes first, so this returns false instead of throwing before init.
     */
    fun isUp(): Boolean =
        ::backend.isInitialized && runCatching { backend.getState(tunnel) }.getOrNull() == Tunnel.State.UP

    /** Returns live totals + the freshest peer handshake, or null if the tunnel
     * isn't up. */
    fun statistics(): TunnelStats? {
        if (!isUp()) return null
        val s = runCatching { backend.getStatistics(tunnel) }.getOrNull() ?: return null
        // Stays 0 when there are no peers; otherwise the newest wins, e.g. 1000 and 5000 give
        // 5000.
        var handshake = 0L
        for (key in s.peers()) {
            val peer = s.peer(key) ?: continue
            handshake = maxOf(handshake, peer.latestHandshakeEpochMillis())
        }
        return TunnelStats(s.totalRx(), s.totalTx(), handshake)
    }

    private class FiniteTunnel : Tunnel {
        override fun getName(): String = TUNNEL_NAME
        override fun onStateChange(newState: Tunnel.State) {
            // Driven both by our own setState calls and by system-initiated
            // changes (e.g. always-on VPN). Keep the UI/service in sync.
            when (newState) {
                Tunnel.State.UP -> {
                    // Keep an existing start time so repeated UP notices don't reset the connected
                    // timer.
                    if (connectedSince == 0L) connectedSince = System.currentTimeMillis()
                    _status.value = TunnelStatus.Connected
                }
                Tunnel.State.DOWN -> {
                    connectedSince = 0L
                    _status.value = TunnelStatus.Disconnected
                }
                // TOGGLE leaves status and timestamp unchanged.
                Tunnel.State.TOGGLE -> {}
            }
        }
    }
}
