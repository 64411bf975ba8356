package com.dravelix.app.transport

/**
 * Body of the recovery coroutine launched by [InitialConnectWatchdog]: runs
 * [MediaRouteCoordinator.handleDisconnect] for the call, then clears
 * [MediaRouteCoordinator.recoveryJob].
 */
class InitialConnectRecovery(
    private val callId: String,
) {
    suspend operator fun invoke() {
        MediaRouteCoordinator.handleDisconnect(callId)
        // Reached only if handleDisconnect returns; a leftover finished job still fails isActive
        // checks.
        MediaRouteCoordinator.recoveryJob = null
    }
}
