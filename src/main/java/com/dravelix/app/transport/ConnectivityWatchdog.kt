package com.dravelix.app.transport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The periodic connectivity watchdog for one bound call.
 *
 * It pings the signaling server every 3 seconds while media is not connected, and
 * roughly every 6 seconds while it is.
 *
 * It only ever speaks for the call it was created for --- the instance captures its own
 * callId and exits as soon as that no longer equals [MediaRouteCoordinator.boundCallId],
 * rather than acting on stale state.
 *
 * On an unreachable tick it logs once per reachable->unreachable transition (not on
 * every repeated failure) --- tracked in a loop-local `serverOnline` variable. On recovery
 * (unreachable->reachable transition) it logs [TransportDiagnostics.Event.RECOVERY_STARTED]
 * and, if this device is the offerer and media is not connected, resets the connection
 * behind a 45s cooldown that is skipped right after a recovery transition.
 */
class ConnectivityWatchdog(
    private val callId: String,
    private val ctrl: MediaRouteCoordinator.CallMediaController,
) {

    /**
     * Returns once the bound call id changes or the scope stops being active.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Loop-local, so it only ever describes the call this instance belongs to.
        var serverOnline = true

        while (scope.isActive) {
            // Wait in 3s steps, up to 5s while media looks connected; stop waiting as
            // soon as media is no longer connected.
            val confirmIntervalMs = 3_000L
            // Read once per cycle; with 3s steps a 5s cap takes two steps, so pings come about 6s
            // apart while connected and 3s otherwise.
            val maxWaitMs = if (MediaRouteCoordinator.lastKnownConnected) 5_000L else 3_000L
            var elapsedMs = 0L
            while (elapsedMs < maxWaitMs && scope.isActive) {
                delay(confirmIntervalMs)
                elapsedMs += confirmIntervalMs

                // Checked after each sleep, since the call may have been rebound meanwhile.
                if (callId != MediaRouteCoordinator.boundCallId) return
                // Losing media cuts the longer wait short so the next ping comes sooner.
                if (!MediaRouteCoordinator.lastKnownConnected) break
            }

            if (callId != MediaRouteCoordinator.boundCallId) return

            val pingStartMs = System.currentTimeMillis()
            val reachable = try {
                // A ping slower than 3s yields null and, like an exception, counts as unreachable.
                withTimeoutOrNull(3_000L) { ctrl.pingServer() } ?: false
            } catch (_: Exception) {
                false
            }

            // The ping may suspend up to 3s, so the binding is checked again.
            if (callId != MediaRouteCoordinator.boundCallId) return

            TransportDiagnostics.log(
                TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED,
                "connectivity watchdog tick call=$callId " +
                        "reachable=$reachable (ping took ${System.currentTimeMillis() - pingStartMs}ms) " +
                        "boundIsOfferer=${MediaRouteCoordinator.boundIsOfferer} " +
                        "lastKnownConnected=${MediaRouteCoordinator.lastKnownConnected} " +
                        "lastSuccessfulTier=${MediaRouteCoordinator.lastSuccessfulTier} " +
                        "serverOnline=$serverOnline",
            )

            // Guard 1a: unreachable, log once per up->down transition only.
            if (!reachable) {
                if (serverOnline) {
                    TransportDiagnostics.log(
                        TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED,
                        "connectivity watchdog: server unreachable for call=$callId",
                    )
                }
                serverOnline = false
                // Skips the reset logic and the final serverOnline = true, so the flag stays false
                // until a reachable tick.
                continue
            }

            // Guard 1b: recovery transition (was down, now up).
            val justRecovered = !serverOnline
            // Taken before serverOnline is set true below, so it holds for one tick only.
            if (justRecovered) {
                TransportDiagnostics.log(
                    TransportDiagnostics.Event.RECOVERY_STARTED,
                    "connectivity watchdog: server reachable again for call=$callId",
                )
            }

            // Reset logic only applies to the offerer.
            if (MediaRouteCoordinator.boundIsOfferer && !MediaRouteCoordinator.lastKnownConnected) {
                // Guard 2: cooldown between resets, skipped on the first attempt after a
                // recovery transition.
                val now = System.currentTimeMillis()
                val sinceLastResetMs = now - MediaRouteCoordinator.lastResetAttemptMs
                val cooldownPassed = sinceLastResetMs >= 45_000L
                // Example: last reset at 10,000, now 40,000 gives 30,000 < 45,000, so no reset
                // unless just recovered.
                if (justRecovered || cooldownPassed) {
                    val tier = MediaRouteCoordinator.lastSuccessfulTier
                    val iceServers = tier?.let { MediaRouteCoordinator.iceTierServers(it) }
                    TransportDiagnostics.log(
                        TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED,
                        "connectivity watchdog: about to fire reset for call=$callId tier=$tier iceServers=${iceServers != null}",
                    )
                    // With no tier or no servers nothing fires and the timestamp is kept, so the
                    // next tick may try again.
                    if (iceServers != null) {
                        // Stamped before the reset runs, so the cooldown counts from the attempt.
                        MediaRouteCoordinator.lastResetAttemptMs = now
                        ctrl.resetAndReconnectFromScratch(
                            iceServers.first,
                            iceServers.second,
                        )
                    }
                }
            }

            // Server is now reachable.
            serverOnline = true
        }
    }
}
