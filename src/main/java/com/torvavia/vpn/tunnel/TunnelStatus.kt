/*
 * Models the tunnel lifecycle as five states, one of which carries an error message.
 */
package com.torvavia.vpn.tunnel

sealed interface TunnelStatus {
    data object Disconnected : TunnelStatus
    data object Connecting : TunnelStatus
    data object Connected : TunnelStatus
    data object Disconnecting : TunnelStatus
    data class Error(val message: String) : TunnelStatus

    val isConnected: Boolean get() = this is Connected
    /**
     * True only mid-transition; Error and the settled states report false.
     */
    val isBusy: Boolean get() = this is Connecting || this is Disconnecting
}
