/*
 * Wraps a list of call records; rates is optional, defaulting to null.
 */
package com.dravelix.app.network

data class InternalCallRecordsResponse(
    val calls: List<InternalCallRecord>,
    val rates: InternalCallRates? = null,
)
