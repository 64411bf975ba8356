package com.dravelix.app.transport

/**
 * Метрики транспорта.
 */
data class TransportMetrics(
    val lastLatencyMs: Long? = null,
    val lastConnectedAtMs: Long? = null,
    val consecutiveFailures: Int = 0
)
