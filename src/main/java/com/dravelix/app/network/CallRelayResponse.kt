/*
 * Holds an optional relay base URL, which is null whenever no value is supplied.
 */
package com.dravelix.app.network

data class CallRelayResponse(
    val relayBaseUrl: String? = null,
)
