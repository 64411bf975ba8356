/*
 * Holds Tor bridge lines per transport, webtunnel and obfs4; each list defaults to empty.
 */
package com.dravelix.app.network

data class RemoteTorBridgeLines(
    val webtunnel: List<String> = emptyList(),
    val obfs4: List<String> = emptyList(),
)
