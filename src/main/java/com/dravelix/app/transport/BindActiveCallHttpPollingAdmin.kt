/*
 * Tries the HTTP polling tier for a call under admin policy; if it fails while that call is still
 * bound, marks the route FAILED, logs with an admin-policy note and reports media permanently
 * lost.
 */
package com.dravelix.app.transport

import com.dravelix.app.transport.MediaRouteCoordinator.CallMediaController
import com.dravelix.app.transport.MediaRouteCoordinator.boundCallId
import com.dravelix.app.transport.MediaRouteCoordinator.recoveryJob
import com.dravelix.app.transport.MediaRouteCoordinator.state
import com.dravelix.app.transport.MediaRouteCoordinator.tryHttpPollingTier

internal suspend fun boundTryHttpPollingAdmin(
    mediaController: CallMediaController,
    callId: String
) {
    val ok = tryHttpPollingTier(mediaController, callId)
    if (boundCallId == callId && !ok) {
        state = RouteState.FAILED
        TransportDiagnostics.log(
            TransportDiagnostics.Event.RECOVERY_FAILED,
            "forced TIER3_HTTP_POLLING (admin policy) failed at call start for call=$callId"
        )
        mediaController.reportMediaPermanentlyLost()
    }
    // Reset on success, on failure and when the call is no longer bound.
    recoveryJob = null
}
