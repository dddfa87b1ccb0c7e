/*
 * Holds received and sent byte totals plus the newest peer handshake time.
 */
package com.torvavia.vpn.tunnel

data class TunnelStats(
    val rxBytes: Long,
    val txBytes: Long,
    val lastHandshakeEpochMillis: Long
)
