/*
 * Holds a versioned transport configuration: control route policies with failover parameters,
 * control and media modes with optional forced choices, fallback permissions, own ICE servers, Tor
 * settings and a pending action.
 */
package com.dravelix.app.network

/**
 * Only the last four properties have defaults, so leaving them out gives Tor off, no-argument
 * bridge lines, no pending action and version 0.
 */
data class TransportConfigResponse(
    val configVersion: Int,
    val applyImmediately: Boolean,
    val controlRoutes: List<RemoteRoutePolicy>,
    val failoverParams: RemoteFailoverParams,
    val controlMode: String,
    val controlForcedRoute: String?,
    val mediaMode: String,
    val mediaForcedTier: String?,
    val manualFallbackAllowed: Boolean,
    val protectedRouteAllowed: Boolean,
    val ownCoturnServers: List<RemoteIceServer>,
    val torEnabled: Boolean = false,
    val torBridgeLines: RemoteTorBridgeLines = RemoteTorBridgeLines(),
    val pendingAction: String? = null,
    val pendingActionVersion: Int = 0,
)
