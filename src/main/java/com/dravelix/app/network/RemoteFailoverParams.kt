/*
 * Groups failover tuning: latency thresholds, failure counts, millisecond timeouts, route-switch
 * pacing and retry backoff; only the Tor bootstrap timeout has a default, 45,000 ms.
 */
package com.dravelix.app.network

data class RemoteFailoverParams(
    val latencyWarningMs: Long,
    val latencyFailoverMs: Long,
    val consecutiveFailures: Int,
    val connectTimeoutMs: Long,
    val requestTimeoutMs: Long,
    val sseReconnectTimeoutMs: Long,
    val iceDisconnectedGraceMs: Long,
    val iceRestartTimeoutMs: Long,
    val routeSwitchCooldownMs: Long,
    val minRouteStayMs: Long,
    val retryInitialDelayMs: Long,
    val retryMaxDelayMs: Long,
    val backoffMultiplier: Double,
    val maxRecoveryAttempts: Int,
    val torBootstrapTimeoutMs: Long = 45_000
)
