package com.dravelix.app.transport

/**
 * Tor bridge lines, grouped by pluggable transport.
 */
data class TorBridgeLines(
    val webtunnel: List<String> = emptyList(),
    val obfs4: List<String> = emptyList(),
)
