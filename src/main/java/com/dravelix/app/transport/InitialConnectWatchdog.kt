package com.dravelix.app.transport

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fires 20 seconds after a call is bound.
 *
 * If media still hasn't connected by then, [MediaRouteCoordinator.handleDisconnect] is
 * called directly from a new [MediaRouteCoordinator.recoveryJob] so the call goes through
 * the same recovery a real disconnect would.
 *
 * Skips entirely if the call was bound to a different call id, already connected since
 * the bind, a manual switch is in flight, or a recovery job is already running.
 */
class InitialConnectWatchdog(
    private val callId: String,
) {
    suspend operator fun invoke() {
        delay(20_000L)
        // Cleared before the guards so every exit drops the reference; a cancel during the delay
        // skips it.
        MediaRouteCoordinator.initialConnectWatchdogJob = null
        if (callId != MediaRouteCoordinator.boundCallId) return
        if (MediaRouteCoordinator.everConnectedSinceBind) return
        if (MediaRouteCoordinator.manualSwitchInFlight) return
        if (MediaRouteCoordinator.recoveryJob?.isActive == true) return
        TransportDiagnostics.log(
            TransportDiagnostics.Event.RECOVERY_STARTED,
            "media never connected within 20000ms of bind for " +
                "call=$callId - starting the escalation ladder",
        )
        // Marked down first so ConnectivityWatchdog treats media as unconnected.
        MediaRouteCoordinator.lastKnownConnected = false
        // Launched on the coordinator's scope, not as a child of this coroutine.
        MediaRouteCoordinator.recoveryJob = MediaRouteCoordinator.scope.launch {
            InitialConnectRecovery(callId)()
        }
    }
}
