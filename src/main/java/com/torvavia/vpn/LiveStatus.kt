package com.torvavia.vpn

/** Transfer counters, last handshake, connect time and detected exit IP (`exitIpChecked` = check has run). */
data class LiveStatus(
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val lastHandshakeEpochMillis: Long = 0L,
    val connectedSince: Long = 0L,
    val exitIp: String? = null,
    val exitIpChecked: Boolean = false,
) {
    /** True when traffic leaves through the app's own server address. */
    val isFiniteVps: Boolean get() = exitIp == "203.0.113.10"
}
