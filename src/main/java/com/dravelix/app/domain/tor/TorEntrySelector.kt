/*
 * Turns the configured bridge lines into an ordered list of transport entries for Tor connection
 * attempts, which callers try in list order.
 */
package com.dravelix.app.domain.tor

import com.dravelix.app.transport.TorBridgeLines

/**
 * Decides, for the pure-Tor call path, which Tor pluggable-transport strategies to try, in order.
 *
 * Snowflake comes first with its built-in bridge line, followed by webtunnel and obfs4 entries
 * only when the user has configured bridge lines for them.
 */
object TorEntrySelector {
    enum class Kind { SNOWFLAKE, LYREBIRD_WEBTUNNEL, LYREBIRD_OBFS4 }

    /**
     * Kind identifies the strategy, pluggableTransportName holds the lowercase transport name, and
     * bridgeLines holds the lines passed for it.
     */
    data class Entry(
        val kind: Kind,
        val pluggableTransportName: String,
        val bridgeLines: List<String>,
    )

    /**
     * The result always has one to three entries. With no webtunnel or obfs4 lines configured it
     * holds only snowflake, and with both it is snowflake, webtunnel, obfs4.
     */
    fun orderedEntries(bridgeLines: TorBridgeLines): List<Entry> = buildList {
        add(
            Entry(
                kind = Kind.SNOWFLAKE,
                pluggableTransportName = "snowflake",
                bridgeLines = listOf(SNOWFLAKE_DEFAULT_BRIDGE_LINE),
            ),
        )
        if (bridgeLines.webtunnel.isNotEmpty()) {
            add(
                Entry(
                    kind = Kind.LYREBIRD_WEBTUNNEL,
                    pluggableTransportName = "webtunnel",
                    bridgeLines = bridgeLines.webtunnel,
                ),
            )
        }
        if (bridgeLines.obfs4.isNotEmpty()) {
            add(
                Entry(
                    kind = Kind.LYREBIRD_OBFS4,
                    pluggableTransportName = "obfs4",
                    bridgeLines = bridgeLines.obfs4,
                ),
            )
        }
    }

    /**
     * This built-in bridge line is used for the snowflake entry whatever the user has configured,
     * so snowflake is available even with no bridges set.
     */
    private const val SNOWFLAKE_DEFAULT_BRIDGE_LINE =
        "Bridge snowflake 192.0.2.3:80 2B280B23E1107BB62ABFC40DDCC8824814F80A72 " +
            "fingerprint=2B280B23E1107BB62ABFC40DDCC8824814F80A72 " +
            "url=https://snowflake-broker.torproject.net/ " +
            "ice=stun:stun.l.google.com:19302,stun:stun.antisip.com:3478 " +
            "utls-imitate=hellorandomizedalpn"
}
