package com.dravelix.app.transport

import android.util.Log

/**
 * Shared route state vocabulary.
 *
 * Transitions are checked against the predecessor set [expectedPredecessors]; an unexpected
 * transition only logs a warning (observe-only, not a hard gate).
 */
enum class RouteState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DEGRADED,
    SEARCHING,
    SWITCHING,
    RECOVERING,
    FAILED,
    DISCONNECTED;

    companion object {
        private const val TAG = "RouteState"

        /** Legal predecessors per target state; absence from this map = unrestricted (any → X). */
        private val expectedPredecessors: Map<RouteState, Set<RouteState>> = mapOf(
            CONNECTING to setOf(IDLE, FAILED, DISCONNECTED, SWITCHING),
            CONNECTED to setOf(CONNECTING, RECOVERING, SWITCHING, DEGRADED),
            DEGRADED to setOf(CONNECTED, RECOVERING),
            SEARCHING to setOf(DEGRADED, FAILED),
            SWITCHING to setOf(SEARCHING, DEGRADED, CONNECTED),
            RECOVERING to setOf(DEGRADED, DISCONNECTED, FAILED),
            FAILED to setOf(CONNECTING, SEARCHING, RECOVERING, SWITCHING),
            DISCONNECTED to setOf(CONNECTED, DEGRADED, RECOVERING)
        )

        /** Observe-only transition logger — warns on unexpected edges. */
        fun logTransition(tag: String, from: RouteState, to: RouteState, reason: String) {
            // IDLE has no entry, so every transition into IDLE is logged as expected.
            val allowed = expectedPredecessors[to]
            // Self-transitions such as CONNECTED -> CONNECTED are never flagged, although no state
            // lists itself as a predecessor. A flagged edge is still only logged, never rejected.
            if (allowed != null && from !in allowed && from != to) {
                Log.w(TAG, "[$tag] unexpected transition $from -> $to (reason=$reason)")
            } else {
                Log.d(TAG, "[$tag] $from -> $to (reason=$reason)")
            }
        }
    }
}
