package com.torvavia.vpn

/**
 * Ordinal values follow declaration order, so reordering entries changes them.
 */
enum class Screen { Home, QrScan, SplitTunnel, Diagnostics }
