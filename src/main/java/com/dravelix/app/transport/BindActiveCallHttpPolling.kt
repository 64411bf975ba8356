/*
 * Tries the HTTP polling tier for one call; if it fails while that call is still bound, sets state
 * to FAILED, logs the failure and reports media permanently lost.
 */
package com.dravelix.app.transport

import com.dravelix.app.transport.MediaRouteCoordinator.CallMediaController
import com.dravelix.app.transport.MediaRouteCoordinator.boundCallId
import com.dravelix.app.transport.MediaRouteCoordinator.recoveryJob
import com.dravelix.app.transport.MediaRouteCoordinator.state
import com.dravelix.app.transport.MediaRouteCoordinator.tryHttpPollingTier

internal suspend fun boundTryHttpPolling(
    mediaController: CallMediaController,
    callId: String
) {
    val ok = tryHttpPollingTier(mediaController, callId)
    // The check runs after the attempt returns, because boundCallId may have changed while it was
    // suspended.
    if (boundCallId == callId && !ok) {
        state = RouteState.FAILED
        TransportDiagnostics.log(
            TransportDiagnostics.Event.RECOVERY_FAILED,
            "forced TIER3_HTTP_POLLING failed at call start for call=$callId"
        )
        mediaController.reportMediaPermanentlyLost()
    }
    // Cleared whatever the outcome, including when the call was unbound during the attempt.
    recoveryJob = null
}
