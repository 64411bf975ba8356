/*
 * Tries the Tor tier for one call and treats Tor being disabled as a failure; if the call is still
 * bound, a failure sets state FAILED, logs it and reports media permanently lost, and recoveryJob
 * is cleared afterwards.
 */
package com.dravelix.app.transport

import com.dravelix.app.transport.MediaRouteCoordinator.CallMediaController
import com.dravelix.app.transport.MediaRouteCoordinator.boundCallId
import com.dravelix.app.transport.MediaRouteCoordinator.recoveryJob
import com.dravelix.app.transport.MediaRouteCoordinator.state
import com.dravelix.app.transport.MediaRouteCoordinator.torEnabled
import com.dravelix.app.transport.MediaRouteCoordinator.tryTorTier

internal suspend fun boundTryTor(
    mediaController: CallMediaController,
    callId: String
) {
    // Short-circuits: with torEnabled false, tryTorTier is never called and ok is false.
    val ok = torEnabled && tryTorTier(mediaController, callId)
    if (boundCallId == callId && !ok) {
        state = RouteState.FAILED
        TransportDiagnostics.log(
            TransportDiagnostics.Event.RECOVERY_FAILED,
            "forced TIER4_TOR failed at call start for call=$callId"
        )
        mediaController.reportMediaPermanentlyLost()
    }
    recoveryJob = null
}
