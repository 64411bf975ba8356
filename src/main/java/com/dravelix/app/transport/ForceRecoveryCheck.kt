package com.dravelix.app.transport

import com.dravelix.app.transport.MediaRouteCoordinator.handleDisconnect
import com.dravelix.app.transport.MediaRouteCoordinator.recoveryJob

/**
 * Logs an admin-triggered recovery, then runs the disconnect handling for [callId].
 */
suspend fun forceRecoveryCheck(
    reason: String,
    callId: String
) {
    TransportDiagnostics.log(TransportDiagnostics.Event.RECOVERY_STARTED, "admin-triggered media recovery: $reason")

    // Same path as a connection state change; only the log line differs.
    handleDisconnect(callId)
    recoveryJob = null
}
