/*
 * Tries the TLS-over-TCP tier for one call; a failure while boundCallId still equals callId sets
 * state FAILED, logs RECOVERY_FAILED and reports media permanently lost.
 */
package com.dravelix.app.transport

import com.dravelix.app.transport.MediaRouteCoordinator.CallMediaController
import com.dravelix.app.transport.MediaRouteCoordinator.boundCallId
import com.dravelix.app.transport.MediaRouteCoordinator.recoveryJob
import com.dravelix.app.transport.MediaRouteCoordinator.state
import com.dravelix.app.transport.MediaRouteCoordinator.tryTlsTcpTier

internal suspend fun boundTryTlsTcp(
    mediaController: CallMediaController,
    callId: String
) {
    val ok = tryTlsTcpTier(mediaController, callId)
    // A success, or a result for a call no longer bound, skips the failure path.
    if (boundCallId == callId && !ok) {
        state = RouteState.FAILED
        TransportDiagnostics.log(
            TransportDiagnostics.Event.RECOVERY_FAILED,
            "forced TIER5_TLS_TCP failed at call start for call=$callId"
        )
        mediaController.reportMediaPermanentlyLost()
    }
    recoveryJob = null
}
