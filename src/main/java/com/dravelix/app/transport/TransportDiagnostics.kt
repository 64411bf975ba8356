package com.dravelix.app.transport

import android.util.Log

/**
 * Diagnostics logging for the transport layer: route changes, failover,
 * recovery and Tor bootstrap events.
 */
object TransportDiagnostics {

    private const val TAG = "ConnectionTransportManager"

    fun log(event: Event, message: String) {
        Log.i(TAG, "$event: $message")
    }

    /**
     * One-line route transition; a null old or new route is logged as "none".
     */
    fun logRouteChange(
        event: Event,
        oldRoute: String?,
        reason: String,
        attemptedRoute: String,
        result: String,
        newRoute: String?,
    ) {
        val line = "${event} old=${oldRoute ?: "none"} reason=\"$reason\" attempted=$attemptedRoute result=$result new=${newRoute ?: "none"}"
        Log.i(TAG, line)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    enum class Event {
        // Control API + signaling
        ROUTE_CONNECT_ATTEMPT,
        ROUTE_CONNECTED,
        ROUTE_DEGRADED,
        ROUTE_FAILED,
        FAILOVER_STARTED,
        FAILOVER_SUCCESS,
        FAILOVER_FAILED,
        RECOVERY_STARTED,
        RECOVERY_SUCCESS,
        RECOVERY_FAILED,
        // Route changes
        MEDIA_ROUTE_CHANGED,
        CONTROL_ROUTE_CHANGED,
        // Tor
        TOR_BOOTSTRAP_STARTED,
        TOR_BOOTSTRAP_SUCCESS,
        TOR_BOOTSTRAP_FAILED,
        TOR_BOOTSTRAP_PROGRESS,
        PLUGGABLE_TRANSPORT_SWITCHED,
    }
}
