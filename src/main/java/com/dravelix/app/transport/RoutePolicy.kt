package com.dravelix.app.transport

/**
 * Persisted route descriptor, extended with health params.
 */
data class RoutePolicy(
    val routeId: String,
    val priority: Int,
    val enabled: Boolean,
    val capabilities: Set<TransportCapability>,
    val baseUrl: String,
    val connectTimeoutMs: Long,
    val requestTimeoutMs: Long,
    val maxConsecutiveFailures: Int,
    val cooldownMs: Long
)
