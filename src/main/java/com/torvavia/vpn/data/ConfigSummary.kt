package com.torvavia.vpn.data

/** Small immutable summary of a parsed profile. */
data class ConfigSummary(
    val address: String,
    val dns: String,
    val endpoint: String,
    val allowedIps: String
)
