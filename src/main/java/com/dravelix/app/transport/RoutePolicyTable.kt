/*
 * Holds the whole persisted transport policy as one immutable value: the control routes with their
 * per-route health limits, the failover parameters, the connection mode for control traffic and
 * for media, and an optional forced control route or media tier. Two flags govern manual fallback
 * and use of a protected route. Tor is off by default, with default bridge lines. The companion
 * factory builds the starting table from a single web path.
 */
package com.dravelix.app.transport

/**
 * Full persisted policy table.
 */
data class RoutePolicyTable(
    val configVersion: Int,
    val applyImmediately: Boolean,
    val controlRoutes: List<RoutePolicy>,
    val failoverParams: TransportFailoverParams,
    val controlMode: ConnectionMode,
    val controlForcedRoute: ControlRouteId?,
    val mediaMode: ConnectionMode,
    val mediaForcedTier: MediaTierId?,
    val manualFallbackAllowed: Boolean,
    val protectedRouteAllowed: Boolean,
    val torEnabled: Boolean = false,
    val torBridgeLines: TorBridgeLines = TorBridgeLines()
) {
    /**
     * default(webPath) gives configVersion 0, applyImmediately false, AUTO for both modes with
     * nothing forced, manual fallback allowed and protected routes disallowed. Its three routes
     * take priorities 0, 1 and 2, and only "server1" is enabled, using webPath as its base URL.
     * Each route allows 3 consecutive failures and then a 30000 ms cooldown. Only "route4" has
     * PROTECTED_ROUTE, with longer timeouts of 8000/12000 ms against 5000/8000 ms for the others.
     */
    companion object {
        /** Default table: only the first route (on [webPath]) is enabled. */
        fun default(webPath: String): RoutePolicyTable = RoutePolicyTable(
            configVersion = 0,
            applyImmediately = false,
            controlRoutes = listOf(
                RoutePolicy(
                    routeId = "server1",
                    priority = 0,
                    enabled = true,
                    capabilities = setOf(TransportCapability.API, TransportCapability.SIGNALING),
                    baseUrl = webPath,
                    connectTimeoutMs = 5000L,
                    requestTimeoutMs = 8000L,
                    maxConsecutiveFailures = 3,
                    cooldownMs = 30000L
                ),
                RoutePolicy(
                    routeId = "server2",
                    priority = 1,
                    enabled = false,
                    capabilities = setOf(TransportCapability.API, TransportCapability.SIGNALING),
                    baseUrl = "",
                    connectTimeoutMs = 5000L,
                    requestTimeoutMs = 8000L,
                    maxConsecutiveFailures = 3,
                    cooldownMs = 30000L
                ),
                RoutePolicy(
                    routeId = "route4",
                    priority = 2,
                    enabled = false,
                    capabilities = setOf(
                        TransportCapability.API,
                        TransportCapability.SIGNALING,
                        TransportCapability.PROTECTED_ROUTE
                    ),
                    baseUrl = "",
                    connectTimeoutMs = 8000L,
                    requestTimeoutMs = 12000L,
                    maxConsecutiveFailures = 3,
                    cooldownMs = 30000L
                )
            ),
            failoverParams = TransportFailoverParams(),
            controlMode = ConnectionMode.AUTO,
            controlForcedRoute = null,
            mediaMode = ConnectionMode.AUTO,
            mediaForcedTier = null,
            manualFallbackAllowed = true,
            protectedRouteAllowed = false
        )
    }
}
