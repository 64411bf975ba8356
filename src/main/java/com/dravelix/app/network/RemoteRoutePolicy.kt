/*
 * Per-route settings: priority, enabled flag, base URL, millisecond timeouts and cooldown, and a
 * consecutive-failure limit.
 */
package com.dravelix.app.network

data class RemoteRoutePolicy(
    val routeId: String,
    val priority: Int,
    val enabled: Boolean,
    val baseUrl: String,
    val connectTimeoutMs: Long,
    val requestTimeoutMs: Long,
    val maxConsecutiveFailures: Int,
    val cooldownMs: Long,
)
