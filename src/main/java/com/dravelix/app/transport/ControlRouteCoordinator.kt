package com.dravelix.app.transport

import com.dravelix.app.domain.IceServerRepository
import com.dravelix.app.network.CallEventStream
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.transport.ConnectionTransportManager.ControlEventListener
import com.dravelix.app.transport.adapters.ConnectorServerAdapter
import com.dravelix.app.transport.adapters.ProtectedRouteAdapter
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Minimum spacing between failover attempts, to prevent flapping. */
private const val FAILOVER_ATTEMPT_INTERVAL_MS = 2 * 60 * 1000L
/** How often the home server is re-checked. */
private const val HOME_CHECK_INTERVAL_MS = 60 * 60 * 1000L
/** Number of liveness probes per check. */
private const val LIVENESS_PROBE_ATTEMPTS = 3
/** Time between consecutive liveness probes. */
private const val LIVENESS_PROBE_SPACING_MS = 3_000L
/** How long a server must be confirmed absent continuously before failover
 *  is considered, so a brief hiccup never triggers a migration. */
private const val SERVER_ABSENT_CONFIRM_MS = 3 * 60 * 1000L

/**
 * The control-route manager. Owns:
 *
 *  - the active control adapter and its generation,
 *  - the shared SSE listener used for signaling,
 *  - failure counters and the route state machine,
 *  - recovery on the current route before a failover is attempted,
 *  - route selection by priority, per-route cooldown, and overall mode.
 *
 * Commands always go through the currently active adapter via `RetrofitClient`.
 * Selection here only decides which URL it points at next, and runs in the
 * background.
 */
class ControlRouteCoordinator(
    /** Supplies the current bearer token (null/blank if not logged in). */
    private val tokenProvider: () -> String?,
    private val protectedRouteAllowed: () -> Boolean,
    private val onRouteCommitted: (baseUrl: String) -> Unit = {},
) {
    // Coroutines launched here run on the main dispatcher; SupervisorJob keeps one failing child
    // from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile private var currentAdapter: TransportAdapter? = null
    @Volatile var routeGeneration: Int = 0
        private set
    @Volatile var state: RouteState = RouteState.IDLE
        private set
    @Volatile private var policyTable: RoutePolicyTable =
        RoutePolicyTable.default("")
    private val listeners = Collections.synchronizedSet(mutableSetOf<ControlEventListener>())

    /**
     * Last `(eventName, data)` seen on the shared SSE stream, kept so a
     * listener registered after the event already arrived still receives it.
     */
    private var lastEvent: Pair<String, String>? = null

    /** Best (lowest-numbered) effective priority seen in a policy table so far. */
    private var lastSeenBestPriority: Int? = null

    /**
     * Installs a new policy table. If the best enabled route's priority
     * improved compared with the previous table, checks in the background
     * whether the link should return to that higher-priority route.
     */
    fun updatePolicy(table: RoutePolicyTable) {
        policyTable = table
        // Detect when the best-priority enabled route improves.
        val newBest = table.controlRoutes
            .filter { it.enabled && it.baseUrl.isNotBlank() }
            .minOfOrNull { effectivePriority(it) }
        val previousBest = lastSeenBestPriority
        // The first table only records a baseline. A drop in the number (lower means preferred)
        // triggers a return check.
        if (newBest != null && previousBest != null && newBest < previousBest) {
            TransportDiagnostics.log(TransportDiagnostics.Event.CONTROL_ROUTE_CHANGED,
                "a higher-priority server appeared (priority $newBest, was $previousBest) - " +
                "checking whether to return to it")
            scope.launch { returnToHigherPriorityIfAvailable("higher-priority server appeared") }
        }
        // Records the latest best even when it got worse, so a later improvement is detected
        // again.
        if (newBest != null) lastSeenBestPriority = newBest
    }

    /**
     * If the currently-active control route is not the highest-priority
     * enabled one, try to connect to each higher-priority route in order
     * and commit onto the first that answers.
     *
     * Does nothing when the coordinator isn't running or is searching, when
     * offline, while a recovery is running, during a call, or when already on
     * the best available route. Reachability is decided only by actually
     * connecting, never by guessing the network.
     */
    private suspend fun returnToHigherPriorityIfAvailable(reason: String) {
        // SEARCHING means a walk is already choosing a route; starting another would race its
        // commit.
        if (!started || state == RouteState.SEARCHING) return
        // Checking a route is pointless without a path — every candidate is
        // guaranteed to fail the connectivity probe.
        if (!NetworkAvailability.isOnline()) return
        // Don't compete with a recovery already in progress.
        if (recoveryJob?.isActive == true) return
        // Only move the link when no call is in progress.
        if (ConnectionTransportManager.mediaState() != RouteState.IDLE) {
            TransportDiagnostics.log(TransportDiagnostics.Event.CONTROL_ROUTE_CHANGED,
                "$reason - a call is in progress, staying put")
            return
        }
        val currentId = currentAdapter?.id
        val currentPriority = policyTable.controlRoutes
            .firstOrNull { it.routeId == currentId }
            ?.let { effectivePriority(it) }
            ?: Int.MAX_VALUE
        val candidates = policyTable.controlRoutes
            .filter { it.enabled && it.baseUrl.isNotBlank() && effectivePriority(it) < currentPriority }
            .sortedBy { effectivePriority(it) }
        if (candidates.isEmpty()) return   // already on the best available route
        for (policy in candidates) {
            val adapter = buildAdapter(policy)
            // The extra 2 s lets the adapter hit its own timeout before this one does: 5 000 ms
            // becomes 7 000 ms. A timeout gives null, which counts as not connected.
            val connected = withTimeoutOrNull(policy.connectTimeoutMs + 2_000) {
                adapter.connect()
            } ?: false
            if (connected) {
                TransportDiagnostics.log(TransportDiagnostics.Event.CONTROL_ROUTE_CHANGED,
                    "returning to higher-priority server ${policy.routeId} (priority ${policy.priority}) " +
                    "from ${currentId ?: "none"} (priority $currentPriority) - $reason")
                // Forget the cooldown — recovering the route we prefer.
                routeFailedAtMs.remove(policy.routeId)
                // The new route is reachable; reset the absence clock.
                serverAbsentSinceMs = 0L
                commit(adapter, policy, "return to higher-priority server ($reason)")
                return
            }
            // A candidate that failed is disconnected so it doesn't linger beside the active
            // adapter.
            adapter.disconnect()
        }
    }
    /** Wall-clock time each route last failed (for the per-route cooldown). */
    private val routeFailedAtMs = mutableMapOf<String, Long>()
    private var consecutiveSseFailures = 0
    private var consecutiveApiFailures = 0
    private var lastRouteConnectedAtMs: Long = 0L
    /**
     * Epoch-ms at which the current server was first considered absent.
     * Zero while it is known to be reachable.
     */
    private var serverAbsentSinceMs: Long = 0L
    private var started = false
    private var recoveryJob: Job? = null
    private var homeCheckJob: Job? = null

    /** The shared event stream backs signaling; started whenever a route is selected. */
    private var sharedStream: CallEventStream? = null

    fun start() {
        // Calling start twice does nothing, so only one health listener and one hourly loop are
        // installed.
        if (started) return
        started = true
        RetrofitClient.setHealthListener { success, latencyMs -> onApiResult(success, latencyMs) }
        // Unpaced: no two-minute gaps between candidates and no offline abort on the first
        // connect.
        scope.launch { switchToBestRoute(reason = "initial connect", paced = false) }
        // Re-check the highest-priority route hourly while running, so a
        // return to it is noticed even without a policy update.
        homeCheckJob = scope.launch {
            // stop() both clears started and cancels this job, so the loop ends either way.
            while (started) {
                kotlinx.coroutines.delay(3_600_000L)
                returnToHigherPriorityIfAvailable(reason = "hourly home check")
            }
        }
    }

    fun stop() {
        started = false
        homeCheckJob?.cancel()
        homeCheckJob = null
        recoveryJob?.cancel()
        recoveryJob = null
        // A walk still connecting (the first one, or a return check) ends too, so none commits after stop.
        scope.coroutineContext.cancelChildren()
        sharedStream?.stop()
        sharedStream = null
        currentAdapter?.disconnect()
        currentAdapter = null
        RetrofitClient.setHealthListener(null)
        // The generation is not reset, so callbacks from streams created before stop still fail
        // the generation check after a restart.
        state = RouteState.IDLE
    }

    /** Register a signaling/event listener. It immediately receives the most recent
     *  `(eventName, data)` seen on the stream (if any) so late subscribers don't
     *  miss an event that arrived first. */
    fun addListener(listener: ControlEventListener) {
        listeners.add(listener)
        // Only the single most recent event is replayed; earlier ones are not kept.
        lastEvent?.let { (name, json) -> listener.onEvent(name, json) }
    }

    fun removeListener(listener: ControlEventListener) {
        listeners.remove(listener)
    }

    /**
     * Runs a recovery evaluation right away, bypassing the failure
     * thresholds, the absence window and the route residency gate.
     */
    fun forceRecoveryCheck(reason: String) {
        scope.launch {
            evaluateAndMaybeRecover(reason, forceImmediate = true)
        }
    }

    /**
     * Reset per-route cooldowns so the walker goes back to preferred order
     * immediately.
     */
    fun clearCooldowns() {
        routeFailedAtMs.clear()
        TransportDiagnostics.log(TransportDiagnostics.Event.CONTROL_ROUTE_CHANGED,
            "cooldowns cleared by admin action")
    }

    /**
     * Reset the consecutive SSE and API failure counters and the per-route
     * cooldowns; the next real failure starts a fresh window.
     */
    fun resetStatistics() {
        consecutiveSseFailures = 0
        consecutiveApiFailures = 0
        routeFailedAtMs.clear()
        TransportDiagnostics.log(TransportDiagnostics.Event.CONTROL_ROUTE_CHANGED,
            "statistics reset by admin action")
    }

    /** The id of the currently-active control route (or null). */
    fun currentRouteId(): String? = currentAdapter?.id

    /** Build the right adapter for a policy. `route4` uses the protected-route adapter. */
    private fun buildAdapter(policy: RoutePolicy): TransportAdapter =
        if (policy.routeId == "route4") ProtectedRouteAdapter(policy, protectedRouteAllowed)
        else ConnectorServerAdapter(policy, tokenProvider)

    /**
     * Effective selection priority for a route — LOWER = preferred. A route
     * whose base URL is the bundled home server ranks [Int.MIN_VALUE], so it
     * is tried first; every other route keeps its configured priority.
     */
    private fun effectivePriority(policy: RoutePolicy): Int {
        val home = BundledServerDirectory.homeBaseUrl()
        val base = policy.baseUrl.trimEnd('/') + "/"
        // Trailing slashes collapse to exactly one before comparing, so a base URL with or without
        // a final slash matches the home URL the same way.
        return if (home != null && base == home) Int.MIN_VALUE
        else policy.priority
    }

    // ── Route selection ─────────────────────────────────────────────────

    /**
     * Ordered list of control routes to try, highest-preference first. In
     * AUTO mode: every enabled, non-cooled-down route in priority order
     * (all enabled routes if every one is cooling down), followed by the
     * supplemental routes. In MANUAL mode the forced route comes first, and
     * the other enabled routes follow only if manual fallback is allowed.
     */
    private fun orderedCandidates(): List<RoutePolicy> {
        val table = policyTable
        val now = System.currentTimeMillis()
        // Rank the home node first via effectivePriority (lower wins).
        val enabled = table.controlRoutes.filter { it.enabled }
            .sortedBy { effectivePriority(it) }
        if (table.controlMode == ConnectionMode.MANUAL &&
            table.controlForcedRoute != null) {
            // The enum name is lowercased so it can match the routeId strings.
            val forced = table.controlForcedRoute.name.lowercase()
            // The forced route is taken from the full table, so it is tried even when its row is
            // disabled.
            val forcedFirst = table.controlRoutes.filter { it.routeId == forced }
            // Without manual fallback only the forced route is tried.
            return if (table.manualFallbackAllowed) forcedFirst + enabled.filter { it.routeId != forced }
                   else forcedFirst
        }
        val auto = enabled.filter {
            val failedAt = routeFailedAtMs[it.routeId]
            // Example: failed at 1 000 000 ms with cooldownMs = 300 000, the route becomes
            // eligible again from 1 300 000 ms.
            failedAt == null || (now - failedAt) >= it.cooldownMs
        }
        // If every enabled route is cooling down, cooldowns are ignored so the walk always has
        // enabled routes to try.
        val ordered = auto.ifEmpty { enabled }
        // Append the bundled server directory's supplemental routes.
        return ordered + BundledServerDirectory.supplementalRoutes(table.controlRoutes)
    }

    private suspend fun switchToBestRoute(reason: String, paced: Boolean = true) {
        state = RouteState.SEARCHING
        var attempt = 0
        for (policy in orderedCandidates()) {
            // Never walk the ladder without a path. Every candidate is guaranteed to fail the
            // connectivity probe below.
            if (paced && !NetworkAvailability.isOnline()) {
                // Log why the walk stopped, and reset the absence clock so a stale value
                // doesn't look like the three-minute window already elapsed once the
                // network returns.
                serverAbsentSinceMs = 0L
                state = RouteState.DEGRADED
                TransportDiagnostics.log(TransportDiagnostics.Event.FAILOVER_FAILED,
                    "device went offline mid-failover - aborting the walk and keeping the current route " +
                    "($reason)")
                return
            }
            // When paced, wait two minutes between route attempts so we don't
            // hammer a struggling network.
            if (paced && attempt > 0) delay(120_000)
            attempt++
            TransportDiagnostics.log(TransportDiagnostics.Event.ROUTE_CONNECT_ATTEMPT,
                "route=${policy.routeId} attempt=$attempt reason=$reason")
            val adapter = buildAdapter(policy)
            val ok = withTimeoutOrNull(policy.connectTimeoutMs + 2_000) { adapter.connect() }
                ?: false
            if (ok) {
                routeFailedAtMs.remove(policy.routeId)
                // A connected route is a working control path; clear the absence clock.
                serverAbsentSinceMs = 0L
                commit(adapter, policy, reason)
                return
            }
            // A failed attempt starts that route's cooldown, which also affects later walks, and its
            // adapter is disconnected, as in the return check.
            adapter.disconnect()
            routeFailedAtMs[policy.routeId] = System.currentTimeMillis()
            val fromId = currentAdapter?.id
            TransportDiagnostics.logRouteChange(TransportDiagnostics.Event.ROUTE_FAILED,
                fromId, reason, policy.routeId, "failed: ${adapter.lastError}", null)
        }

        // Reached only after every candidate failed; the existing adapter, if any, stays current.
        state = RouteState.FAILED
        TransportDiagnostics.log(TransportDiagnostics.Event.FAILOVER_FAILED,
            "no control route available (reason=$reason)")
    }

    /** One of the route candidates has been connected and is now the active one. */
    private fun commit(adapter: TransportAdapter, policy: RoutePolicy, reason: String) {
        val previousAdapter = currentAdapter
        val fromId = previousAdapter?.id
        // (Re)configure Retrofit with the route's base URL + the current bearer
        // so command dispatch flows through the new route from this moment on.
        RetrofitClient.configure(tokenProvider(), policy.baseUrl.ifBlank { null })
        // The generation is bumped before the new stream starts, so every callback from an older
        // stream carries a smaller number and is dropped in onSseEvent and onSseStateChanged.
        routeGeneration++
        val gen = routeGeneration
        currentAdapter = adapter
        lastRouteConnectedAtMs = System.currentTimeMillis()
        consecutiveSseFailures = 0
        consecutiveApiFailures = 0
        // A fresh successful connection puts us back in CONNECTED.
        state = RouteState.CONNECTED

        TransportDiagnostics.logRouteChange(TransportDiagnostics.Event.CONTROL_ROUTE_CHANGED,
            fromId, reason, policy.routeId, "success",
            policy.routeId)
        if (fromId != null && fromId != policy.routeId) {
            TransportDiagnostics.log(TransportDiagnostics.Event.FAILOVER_SUCCESS,
                "control route $fromId -> ${policy.routeId}")
        }
        restartSharedStream(policy, gen)
        // Tell the owner which base URL is now active; its failures are ignored.
        runCatching { onRouteCommitted(policy.baseUrl) }
        // Refresh the ICE server config through the new route; failures are ignored.
        scope.launch {
            // Runs after configure, so the client built here already targets the new base URL.
            runCatching { IceServerRepository.refresh(RetrofitClient.create()) }
        }
        // Tear down the previous adapter now that the new one is live.
        previousAdapter?.disconnect()
    }

    private fun restartSharedStream(policy: RoutePolicy, generation: Int) {
        sharedStream?.stop()
        // Without a usable token no new stream is started, but the previous one has still been
        // stopped.
        val token = tokenProvider() ?: return
        if (token.isBlank()) return
        sharedStream = CallEventStream(
            policy.baseUrl,
            token,
            { connected -> onSseStateChanged(connected, generation) },
            { name, json -> onSseEvent(name, json, generation) },
        ).also { it.start() }
    }

    private fun onSseEvent(eventName: String, data: String, generation: Int) {
        // Events from a stream of an earlier generation are dropped and never replace lastEvent.
        if (generation != routeGeneration) {
            TransportDiagnostics.warn("discarded stale-generation SSE event " +
                "(gen=$generation, current=$routeGeneration, event=$eventName)")
            return
        }
        lastEvent = eventName to data
        // Iterating a synchronized set needs its lock; copying under the lock lets listeners add
        // or remove themselves inside onEvent without touching the live set.
        val snapshot = synchronized(listeners) { listeners.toList() }
        snapshot.forEach { it.onEvent(eventName, data) }
    }

    private fun onSseStateChanged(connected: Boolean, generation: Int) {
        if (generation != routeGeneration) return
        if (connected) {
            consecutiveSseFailures = 0
            // The control link is up, so the server is reachable: clear the absence
            // clock and let the media coordinator know the control connection is back.
            serverAbsentSinceMs = 0L
            if (state == RouteState.DEGRADED) {
                RouteState.logTransition(
                    "control", state, RouteState.CONNECTED,
                    "SSE reconnected on current route"
                )
                state = RouteState.CONNECTED
            }
            // Called on every reconnect of the current generation, whether or not the state was
            // DEGRADED.
            MediaRouteCoordinator.onControlConnectionRestored()
        } else {
            consecutiveSseFailures++
            scope.launch { evaluateAndMaybeRecover("SSE lost (consecutive=$consecutiveSseFailures)") }
        }
        ConnectionTransportManager.notifyControlStateListeners(connected)
    }

    private fun onApiResult(success: Boolean, latencyMs: Long) {
        if (success) {
            consecutiveApiFailures = 0
            // A successful call proves the server is reachable; clear the absence clock.
            serverAbsentSinceMs = 0L
            return
        }
        consecutiveApiFailures++
        scope.launch { evaluateAndMaybeRecover("API failures (consecutive=$consecutiveApiFailures)") }
    }

    private suspend fun evaluateAndMaybeRecover(
        reason: String,
        forceImmediate: Boolean = false
    ) {
        val failParams = policyTable.failoverParams
        if (state == RouteState.CONNECTED) {
            // Any single failure marks a connected route DEGRADED, even though recovery waits for
            // the threshold.
            state = RouteState.DEGRADED
            TransportDiagnostics.log(TransportDiagnostics.Event.ROUTE_DEGRADED, reason)
        }
        val threshold = failParams.consecutiveFailures
        // With consecutiveFailures = 3, the third consecutive failure of either kind gets past
        // this check; SSE and API counts are never added together.
        if (!forceImmediate && consecutiveSseFailures < threshold &&
            consecutiveApiFailures < threshold) return
        // Do not begin (or continue) any absence measurement while offline.
        if (!forceImmediate && !NetworkAvailability.isOnline()) {
            if (serverAbsentSinceMs != 0L) {
                // A clock was running; log that it is being discarded.
                TransportDiagnostics.log(TransportDiagnostics.Event.ROUTE_DEGRADED,
                    "device is offline - clearing the server-absence clock; failover suppressed ($reason)")
            }
            serverAbsentSinceMs = 0L
            return
        }

        // Route rotation waits until the server has been absent for 180 s; until
        // then only recovery on the current route is attempted.
        val now = System.currentTimeMillis()
        // The absence clock starts at the first evaluation that gets past the threshold and
        // offline checks. If it starts at t=0, an evaluation at t=100 s (100 000 ms) only retries
        // the current route, and one at t=190 s moves on to the residency gate.
        if (serverAbsentSinceMs == 0L) serverAbsentSinceMs = now
        val deadForMs = now - serverAbsentSinceMs
        if (!forceImmediate && deadForMs < 180_000) {
            // At most one recovery job runs at a time; deadForMs is captured here, so the log
            // shows the age at launch.
            if (recoveryJob?.isActive != true) {
                recoveryJob = scope.launch {
                    val recovered = recoverOnCurrentRoute()
                    if (recovered) {
                        state = RouteState.CONNECTED
                        // The current route recovered before the absence window matured.
                        serverAbsentSinceMs = 0L
                        TransportDiagnostics.log(
                            TransportDiagnostics.Event.RECOVERY_SUCCESS,
                            "SSE reconnect on current route succeeded before the absence window matured ($reason)"
                        )
                    } else {
                        TransportDiagnostics.log(
                            TransportDiagnostics.Event.ROUTE_DEGRADED,
                            "current server silent for ${deadForMs / 1_000}s of the required 180s - not switching yet ($reason)"
                        )
                    }
                    recoveryJob = null
                }
            }
            return
        }

        // Anti-ping-pong gate: require the route to have survived at least
        // min_route_stay_ms since we committed to it, so a route that
        // connects-then-immediately-drops gets some resident time before we
        // consider walking away.
        val age = System.currentTimeMillis() - lastRouteConnectedAtMs
        // Example: with minRouteStayMs = 60 000, a route committed 45 s ago keeps the gate closed
        // and no walk starts.
        val gateOpen = age >= failParams.minRouteStayMs
        // FAILED bypasses the residency gate: every walk already found no
        // route, so this is never the case the gate exists for.
        if (!forceImmediate && !gateOpen && state != RouteState.FAILED) return
        // Don't stack another recovery while one is already running.
        if (recoveryJob?.isActive == true) return
        recoveryJob = scope.launch {
            recoverOrFailover(reason)
            recoveryJob = null
        }
    }

    private suspend fun recoverOrFailover(reason: String) {
        state = RouteState.RECOVERING
        TransportDiagnostics.log(TransportDiagnostics.Event.RECOVERY_STARTED, reason)
        val ok = recoverOnCurrentRoute()
        if (ok) {
            state = RouteState.CONNECTED   // recovered on the current route
            TransportDiagnostics.log(TransportDiagnostics.Event.RECOVERY_SUCCESS,
                "SSE reconnect on current route succeeded ($reason)")
            return
        }
        TransportDiagnostics.log(TransportDiagnostics.Event.RECOVERY_FAILED,
            "current-route SSE reconnect did not recover ($reason)")
        // Before declaring the current route dead and walking the other routes,
        // probe the server that currently holds our control connection. If it
        // still answers, the fault is local or stream-specific: stay DEGRADED
        // instead of failing over.
        if (currentServerStillAlive()) {
            // A live server resets both counters, so a further failover again needs a full run of
            // threshold failures.
            consecutiveSseFailures = 0
            consecutiveApiFailures = 0
            state = RouteState.DEGRADED
            TransportDiagnostics.log(TransportDiagnostics.Event.RECOVERY_FAILED,
                "current server ${currentAdapter?.id} answered its liveness probe - " +
                    "NOT failing over ($reason); fault is local or stream-specific")
            return
        }
        // Marks the failing route's time so orderedCandidates puts it on cooldown. It is still
        // tried if every enabled route is cooling down.
        currentAdapter?.id?.let { routeFailedAtMs[it] = System.currentTimeMillis() }
        TransportDiagnostics.log(TransportDiagnostics.Event.FAILOVER_STARTED, "$reason (current server failed 3 liveness probes)")
        switchToBestRoute(reason = reason)
    }

    /**
     * Control-route liveness probe. Connects a fresh adapter for the current
     * route up to three times, 3 s apart, each bounded by the policy's connect
     * timeout plus 2 s. Returns true as soon as one attempt succeeds, false if
     * all fail or the current route has no policy row.
     */
    private suspend fun currentServerStillAlive(): Boolean {
        val currentPolicy = policyTable.controlRoutes
            .firstOrNull { it.routeId == currentAdapter?.id } ?: return false
        // Worst case with connectTimeoutMs = 5 000: three 7 000 ms attempts plus two 3 000 ms
        // pauses, 27 000 ms in total.
        for (attempt in 0 until 3) {
            val adapter = buildAdapter(currentPolicy)
            val ok = withTimeoutOrNull(currentPolicy.connectTimeoutMs + 2_000) {
                adapter.connect()
            } ?: false
            // The probe adapter is always torn down; it only tests reachability and never replaces
            // currentAdapter.
            adapter.disconnect()
            if (ok) {
                TransportDiagnostics.log(
                    TransportDiagnostics.Event.ROUTE_CONNECT_ATTEMPT,
                    "liveness probe ${attempt + 1}/3 for ${currentPolicy.routeId}: ALIVE"
                )
                return true
            }
            TransportDiagnostics.warn(
                "liveness probe ${attempt + 1}/3 for ${currentPolicy.routeId}: no answer"
            )
            if (attempt < 2) delay(3_000)
        }
        return false
    }

    /** Reconnect SSE on an already-committed route. Returns true on success. */
    private suspend fun recoverOnCurrentRoute(): Boolean {
        val currentPolicy = policyTable.controlRoutes
            .firstOrNull { it.routeId == currentAdapter?.id } ?: return false
        // Both counters are zeroed before the wait, so any failure reported during the window
        // makes the check below return false.
        consecutiveSseFailures = 0
        consecutiveApiFailures = 0
        // Reuses the current generation rather than bumping it, so the restarted stream's
        // callbacks still pass the generation check; restartSharedStream stops the previous stream
        // first.
        restartSharedStream(currentPolicy, routeGeneration)
        // Give the stream a window to come back. Recovery counts as successful
        // when no new SSE or API failure was recorded during that window.
        delay(policyTable.failoverParams.sseReconnectTimeoutMs)
        // Recovery means no SSE or API failure was recorded during the wait, not that a connection
        // was positively confirmed.
        return consecutiveSseFailures == 0 && consecutiveApiFailures == 0
    }
}
