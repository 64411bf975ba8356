package com.dravelix.app.transport

/**
 * Параметры транспорта: таймауты, деградации, failover.
 */
data class TransportFailoverParams(
    val latencyWarningMs: Long = 800L,
    val latencyFailoverMs: Long = 2500L,
    val consecutiveFailures: Int = 3,
    val connectTimeoutMs: Long = 5000L,
    val requestTimeoutMs: Long = 8000L,
    val sseReconnectTimeoutMs: Long = 10_000L,
    val iceDisconnectedGraceMs: Long = 5000L,
    val iceRestartTimeoutMs: Long = 8000L,
    val routeSwitchCooldownMs: Long = 30_000L,
    val minRouteStayMs: Long = 15_000L,
    val retryInitialDelayMs: Long = 1000L,
    val retryMaxDelayMs: Long = 30_000L,
    val backoffMultiplier: Double = 2.0,
    val maxRecoveryAttempts: Int = 6,
    val torBootstrapTimeoutMs: Long = 45_000L
)
