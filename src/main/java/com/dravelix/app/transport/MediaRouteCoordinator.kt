/*
 * Keeps media recovery running for the single bound call. bindActiveCall records the call, its
 * controller and its role, then either launches a forced non-ICE transport as recoveryJob or
 * starts the initial-connect and connectivity watchdogs. onConnectionStateChanged keeps
 * lastKnownConnected current and, on a loss, launches handleDisconnect. After a grace period,
 * handleDisconnect tries a manual override, then a forced tier, the last successful tier, or the
 * automatic ladder, all within one 300s budget, and finally reports permanent loss. Fields such as
 * boundCallId, lastKnownConnected, recoveryJob and lastResetAttemptMs are shared with the watchdog
 * classes. After each wait the code rechecks boundCallId, and a stale coroutine returns true so
 * that its callers simply stop.
 */
package com.dravelix.app.transport

import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.domain.IceServerRepository
import com.dravelix.app.domain.tor.TorController
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private const val AUTO_LADDER_RETRY_BUDGET_MS = 300_000L
private const val AUTO_LADDER_RETRY_INTERVAL_MS = 5_000L
private const val HEALTHY_PING_INTERVAL_MS = 5_000L
private const val INITIAL_CONNECT_WATCHDOG_MS = 20_000L
private const val MANUAL_ICE_SWITCH_MIN_WAIT_MS = 20_000L
private const val RESET_RECONNECT_TIMEOUT_MS = 45_000L
private const val SAME_TIER_RETRY_INTERVAL_MS = 15_000L
private const val SERVER_PING_INTERVAL_MS = 3_000L
private const val TIER1_PRIORITY_WINDOW_MS = 10_000L

object MediaRouteCoordinator {

    /**
     * The surface this coordinator needs from the WebRTC layer - the
     * coordinator never reaches into the PeerConnection itself.
     */
    interface CallMediaController {

        /**
         * Delivers the restart offer SDP through onSuccess or an error message through onError.
         * Both callers wrap it in suspendCancellableCoroutine and turn the error into a null
         * offer.
         */
        fun restartIce(onSuccess: (String?) -> Unit, onError: (String) -> Unit)

        /**
         * Sent only by the offerer, right after restartIce has produced an SDP.
         */
        suspend fun sendRenegotiationOffer(sdp: String)
        fun reportMediaPermanentlyLost()
        /**
         * A false return makes tryTier fall back to recreatePeerConnection with the same servers.
         */
        fun applyIceTier(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean
        suspend fun recreatePeerConnection(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean

        /**
         * The three transport switches report success as true. The try* wrappers rethrow
         * cancellation and count any other exception as a failure.
         */
        suspend fun switchToHttpPollingTransport(): Boolean

        suspend fun switchToTlsTcpTransport(): Boolean

        suspend fun switchToTorTransport(): Boolean
        /**
         * Does not suspend, so callers measure the outcome afterwards by polling
         * lastKnownConnected through awaitConnected.
         */
        fun resetAndReconnectFromScratch(servers: List<IceServerConfig>, forceRelay: Boolean)
        fun reportProtocolLabel(label: String)
        /**
         * The reported type is compared with "relay" in tryTier to detect a forced-relay tier that
         * connected some other way.
         */
        fun getNominatedCandidateType(callback: (String?) -> Unit)
        /**
         * onSessionInterrupted is called when handleDisconnect starts real recovery;
         * onSessionRecovered is called on reconnect and on unbind.
         */
        fun onSessionInterrupted() { /* no-op default */ }
        fun onSessionRecovered() { /* no-op default */ }

        /**
         * Probed by ConnectivityWatchdog under a 3s timeout and by awaitServerReachableOrTimeout
         * every 3s.
         */
        suspend fun pingServer(): Boolean
    }

    /**
     * Written from the recovery coroutines and from bind/unbind; code outside the module can only
     * read it.
     */
    @Volatile
    var state: RouteState = RouteState.IDLE
        internal set

    /**
     * Every watchdog and recovery coroutine is launched here on the main dispatcher. The
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The single connectivity signal: awaitConnected polls it, and the watchdogs and ladder steps
     * use it to notice that media came back by itself. It is set to true on bind so that nothing
     * looks disconnected before the first event arrives.
     */
    @Volatile
    internal var lastKnownConnected = true

    /**
     * Null means no call is bound; forceTier refuses and onControlConnectionRestored and
     * handleDisconnect return early.
     */
    private var controller: CallMediaController? = null

    /**
     * At most one recovery runs at a time. Launch sites skip while this job is active, and bind,
     * unbind and forceTier cancel it.
     */
    internal var recoveryJob: Job? = null

    /**
     * Marks a bind that went to HTTP polling, Tor or TLS/TCP, so that a rebind of the same call
     * only swaps the controller.
     */
    private var boundViaForcedNonIceTransport = false

    /**
     * Set by forceTier. handleDisconnect retries this tier first, but only while
     * manualTierOverrideCallId still equals the disconnected call.
     */
    private var manualTierOverride: MediaTierId? = null

    private var manualTierOverrideCallId: String? = null

    internal var boundCallId: String? = null

    /**
     * While true, onConnectionStateChanged only records connectivity. Neither forceRecoveryCheck
     * nor InitialConnectWatchdog starts a recovery during that time.
     */
    @Volatile
    internal var manualSwitchInFlight = false

    /**
     * These four policy fields are set only by updatePolicy and read on the next bind or recovery;
     * a recovery already running is not restarted.
     */
    private var failoverParams: TransportFailoverParams = TransportFailoverParams()
    private var mediaMode: ConnectionMode = ConnectionMode.AUTO
    private var mediaForcedTier: MediaTierId? = null
    internal var torEnabled: Boolean = false

    /**
     * The offerer drives ICE restarts and resets. The answerer mostly waits, or resets from
     * scratch in the resume and same-tier paths.
     */
    @Volatile
    internal var boundIsOfferer: Boolean = true
    /**
     * Set only on the ICE path of bindActiveCall; handleDisconnect uses it to stretch the first
     * grace period.
     */
    private var boundAtMs: Long = 0L

    private const val BIND_GRACE_MS: Long = 10_000L

    /**
     * Tor depends on the policy flag and TIER2 on a non-empty server list; every other tier counts
     * as available.
     */
    fun isTierAvailable(tier: MediaTierId): Boolean = when (tier) {
        MediaTierId.TIER4_TOR -> torEnabled
        MediaTierId.TIER2_OWN_COTURN -> IceServerRepository.tier2Servers().isNotEmpty()
        else -> true
    }

    /**
     * Non-null only in MANUAL mode with a non-ICE tier: MANUAL with TIER5_TLS_TCP gives
     * TIER5_TLS_TCP, while MANUAL with TIER1_METERED or AUTO mode gives null.
     */
    fun currentForcedNonIceTier(): MediaTierId? {
        if (mediaMode != ConnectionMode.MANUAL) return null
        return when (mediaForcedTier) {
            MediaTierId.TIER3_HTTP_POLLING,
            MediaTierId.TIER4_TOR,
            MediaTierId.TIER5_TLS_TCP -> mediaForcedTier
            else -> null
        }
    }

    /**
     * Runs a user-chosen tier for the bound call and returns whether media connected. It cancels
     * any running recovery and records the tier as an override, so that a later disconnect retries
     * the same tier.
     */
    suspend fun forceTier(tier: MediaTierId, asOfferer: Boolean): Boolean {
        val ctrl = controller ?: run {
            TransportDiagnostics.warn("forceTier(${tier.name}) refused - no media controller bound (the call screen never bound this call)")
            return false
        }

        val callId = boundCallId ?: run {
            TransportDiagnostics.warn("forceTier(${tier.name}) refused - no call bound to the coordinator")
            return false
        }

        TransportDiagnostics.log(
            TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED,
            "forceTier(${tier.name}) asOfferer=$asOfferer call=$callId - manual switch starting"
        )

        // Cancelled first so that an automatic ladder does not compete with the manual switch for
        // the same peer connection.
        recoveryJob?.cancel()
        recoveryJob = null
        manualTierOverride = tier
        manualTierOverrideCallId = callId
        manualSwitchInFlight = true
        // Marked disconnected so that the awaitConnected inside the switch waits for a fresh
        // connection event instead of returning at once.
        lastKnownConnected = false
        state = RouteState.RECOVERING

        val connected = try {
            when (tier) {
                MediaTierId.TIER3_HTTP_POLLING,
                MediaTierId.TIER4_TOR,
                MediaTierId.TIER5_TLS_TCP -> runForcedTier(ctrl, callId, tier)

                else -> switchIceTierClean(ctrl, callId, tier, asOfferer)
            }
        } finally {
            // Cleared in finally so that a cancelled or throwing switch does not leave connection
            // events permanently ignored.
            manualSwitchInFlight = false
        }
        lastKnownConnected = connected
        // If another call was bound meanwhile, state now belongs to that call and is left alone.
        if (boundCallId != callId) return false
        state = if (connected) RouteState.CONNECTED else RouteState.FAILED
        return connected
    }

    /**
     * Rebuilds the peer connection with the tier's servers. If this device is the offerer, it
     * restarts ICE and sends the new offer, then waits for the connection and labels the route.
     */
    private suspend fun switchIceTierClean(
        ctrl: CallMediaController,
        callId: String,
        tier: MediaTierId,
        asOfferer: Boolean
    ): Boolean {
        // TIER0 uses its servers without forced relay, TIER1 and TIER2 force relay, and any
        // non-ICE tier fails immediately.
        val (servers, forceRelay) = when (tier) {
            MediaTierId.TIER0_DIRECT -> IceServerRepository.tier0Servers() to false
            MediaTierId.TIER1_METERED -> IceServerRepository.tier1Servers() to true
            MediaTierId.TIER2_OWN_COTURN -> IceServerRepository.tier2Servers() to true
            else -> return false
        }
        if (servers.isEmpty()) return false
        if (!ctrl.recreatePeerConnection(servers, forceRelay)) return false
        // A stale call returns true so that forceTier stops without marking a failure.
        if (boundCallId != callId) return true
        if (asOfferer) {
            // The isActive guards keep a late or second callback from resuming the continuation
            // twice.
            val offerSdp = suspendCancellableCoroutine<String?> { cont ->
                ctrl.restartIce({ sdp: String? -> if (cont.isActive) cont.resume(sdp) }, { _ -> if (cont.isActive) cont.resume(null) })
            }
            if (offerSdp == null) return false
            if (boundCallId != callId) return true
            ctrl.sendRenegotiationOffer(offerSdp)
        }
        // The recreated connection gets at least 20s to come up.
        val connected = awaitConnected(maxOf(failoverParams.iceRestartTimeoutMs, 20_000L))
        if (connected) {
            // The tier is recorded only for the call still bound, so a later handleDisconnect can
            // resume it.
            if (boundCallId == callId) lastSuccessfulTier = tier
            val candidateType = suspendCancellableCoroutine<String?> { cont ->
                ctrl.getNominatedCandidateType { type: String? -> if (cont.isActive) cont.resume(type) }
            }
            ctrl.reportProtocolLabel(friendlyTierLabel(tier.name, candidateType, false))
        }
        return connected
    }

    @Volatile
    internal var lastSuccessfulTier: MediaTierId? = null

    fun updatePolicy(
        params: TransportFailoverParams,
        mode: ConnectionMode,
        forcedTier: MediaTierId?,
        torEnabled: Boolean = false
    ) {
        failoverParams = params
        mediaMode = mode
        mediaForcedTier = forcedTier
        this.torEnabled = torEnabled
    }

    /**
     * Binds a call and chooses how media starts. A forced HTTP polling, Tor or TLS/TCP transport
     * is launched directly as recoveryJob. Otherwise the call is assumed connected over ICE, and
     * the two watchdogs are started to catch a connection that never comes up or later drops.
     */
    fun bindActiveCall(
        callId: String,
        mediaController: CallMediaController,
        forceHttpPolling: Boolean = false,
        isOfferer: Boolean = true
    ) {
        // A rebind of a call already running on a forced non-ICE transport only swaps the controller.
        if (boundCallId == callId
            && state != RouteState.IDLE
            && boundViaForcedNonIceTransport
        ) {
            // Nothing else is touched, so the running transport job and any override keep going.
            controller = mediaController
            return
        }

        // Per-call state is reset. lastResetAttemptMs = 0 lets the first reset of the new call
        // pass the 45s cooldown.
        boundCallId = callId
        controller = mediaController
        lastKnownConnected = true
        lastSuccessfulTier = null
        boundIsOfferer = isOfferer
        lastResetAttemptMs = 0L

        // This only logs; the job is cancelled below whether or not it was active.
        val staleJob = recoveryJob
        if (staleJob != null && staleJob.isActive) {
            TransportDiagnostics.warn(
                "bindActiveCall(callId=$callId) redundant-bind reset is cancelling an " +
                    "ACTIVE recoveryJob (state=$state, boundViaForcedNonIceTransport=" +
                    "$boundViaForcedNonIceTransport) - this is the bug-hunt diagnostic"
            )
        }
        recoveryJob?.cancel()
        recoveryJob = null
        // An override survives a rebind of the same call but is dropped when a different call is
        // bound.
        if (manualTierOverrideCallId != callId) {
            manualTierOverride = null
            manualTierOverrideCallId = null
        }

        // A forced non-ICE start by caller flag or manual policy skips the watchdogs, and
        // boundAtMs, so the bind grace does not apply to these binds.
        if (forceHttpPolling) {
            boundViaForcedNonIceTransport = true
            state = RouteState.RECOVERING
            recoveryJob = scope.launch { tryHttpPollingTier(mediaController, callId) }
            return
        }

        if (mediaMode == ConnectionMode.MANUAL && mediaForcedTier == MediaTierId.TIER3_HTTP_POLLING) {
            boundViaForcedNonIceTransport = true
            state = RouteState.RECOVERING
            recoveryJob = scope.launch { tryHttpPollingTier(mediaController, callId) }
            return
        }

        if (mediaMode == ConnectionMode.MANUAL && mediaForcedTier == MediaTierId.TIER4_TOR) {
            boundViaForcedNonIceTransport = true
            state = RouteState.RECOVERING
            recoveryJob = scope.launch { tryTorTier(mediaController, callId) }
            return
        }

        if (mediaMode == ConnectionMode.MANUAL && mediaForcedTier == MediaTierId.TIER5_TLS_TCP) {
            boundViaForcedNonIceTransport = true
            state = RouteState.RECOVERING
            recoveryJob = scope.launch { tryTlsTcpTier(mediaController, callId) }
            return
        }

        // ICE path: state is optimistically CONNECTED, and the watchdogs below correct it if media
        // never arrives or later drops.
        boundViaForcedNonIceTransport = false
        boundAtMs = System.currentTimeMillis()
        state = RouteState.CONNECTED
        // Reset so InitialConnectWatchdog can tell whether this bind ever connected within its
        // 20s.
        everConnectedSinceBind = false
        startInitialConnectWatchdog(callId)
        startConnectivityWatchdog(callId, mediaController)
    }

    /**
     * InitialConnectWatchdog nulls this itself after its delay; a first connection or unbind
     * cancels it earlier.
     */
    internal var initialConnectWatchdogJob: Job? = null

    /**
     * The previous job is cancelled first, so only one 20s timer is pending at a time.
     */
    private fun startInitialConnectWatchdog(callId: String) {
        initialConnectWatchdogJob?.cancel()
        initialConnectWatchdogJob = scope.launch { InitialConnectWatchdog(callId)() }
    }

    @Volatile
    internal var everConnectedSinceBind = false

    private var connectivityWatchdogJob: Job? = null

    /**
     * The launched coroutine's own scope is passed in, so the watchdog loop ends when this job is
     * cancelled.
     */
    private fun startConnectivityWatchdog(callId: String, ctrl: CallMediaController) {
        connectivityWatchdogJob?.cancel()
        connectivityWatchdogJob = scope.launch { ConnectivityWatchdog(callId, ctrl)(this) }
    }

    private fun stopConnectivityWatchdog() {
        connectivityWatchdogJob?.cancel()
        connectivityWatchdogJob = null
    }

    /**
     * A reset cooldown clock shared by onControlConnectionRestored and ConnectivityWatchdog. It is
     * zeroed on bind and on every successful connection.
     */
    @Volatile
    internal var lastResetAttemptMs: Long = 0L

    private const val RESET_COOLDOWN_MS: Long = 45_000L

    /**
     * A control-plane reconnect triggers a full reconnect only for an offerer that is disconnected
     * and has an ICE tier to resume. Example: with the last reset at t=100000, a call at t=130000
     * returns because 30000 < 45000, while one at t=146000 fires and moves the clock.
     */
    fun onControlConnectionRestored() {
        val callId = boundCallId ?: return
        val ctrl = controller ?: return
        if (!boundIsOfferer) return
        if (lastKnownConnected) return
        val tier = lastSuccessfulTier ?: return
        val (servers, forceRelay) = iceTierServers(tier) ?: return

        val now = System.currentTimeMillis()
        if (now - lastResetAttemptMs < RESET_COOLDOWN_MS) return
        lastResetAttemptMs = now

        TransportDiagnostics.log(
            TransportDiagnostics.Event.RECOVERY_STARTED,
            "control-plane SSE reconnected - triggering full reconnect for call=$callId"
        )
        ctrl.resetAndReconnectFromScratch(servers, forceRelay)
    }

    /**
     * Tears down everything tied to the bound call. Clearing boundCallId makes every in-flight
     * coroutine's identity check fail, so they stop at their next check.
     */
    fun unbindActiveCall() {
        val staleJob = recoveryJob
        if (staleJob != null && staleJob.isActive) {
            TransportDiagnostics.warn(
                "unbindActiveCall(callId=$boundCallId) is cancelling an ACTIVE recoveryJob " +
                    "(state=$state) - this is the bug-hunt diagnostic"
            )
        }
        // Called before the controller reference is dropped, so the old controller still hears
        // that the session is no longer interrupted.
        controller?.onSessionRecovered()
        recoveryJob?.cancel()
        recoveryJob = null
        initialConnectWatchdogJob?.cancel()
        initialConnectWatchdogJob = null
        stopConnectivityWatchdog()
        everConnectedSinceBind = false
        lastSuccessfulTier = null
        boundCallId = null
        controller = null
        boundViaForcedNonIceTransport = false
        manualTierOverride = null
        manualTierOverrideCallId = null
        manualSwitchInFlight = false
        state = RouteState.IDLE
    }

    /**
     * Starts handleDisconnect on demand unless a recovery or a manual switch is already running.
     * lastKnownConnected is forced to false so that recovery does not end at the grace check.
     */
    fun forceRecoveryCheck(reason: String) {
        val callId = boundCallId ?: return
        if (recoveryJob?.isActive == true) return
        if (manualSwitchInFlight) return
        lastKnownConnected = false
        recoveryJob = scope.launch { handleDisconnect(callId) }
    }

    /**
     * Connection events for other calls are ignored. A loss launches handleDisconnect; a connect
     * clears the initial watchdog and the reset cooldown and marks the route connected.
     */
    fun onConnectionStateChanged(callId: String, connected: Boolean) {
        if (callId != boundCallId) return
        // forceTier's own awaitConnected watches this flag, so recording it is enough here.
        if (manualSwitchInFlight) {
            lastKnownConnected = connected
            return
        }
        lastKnownConnected = connected
        if (!connected) {
            // A recovery already running sees the flag through its own checks, so a second one is
            // not launched.
            if (recoveryJob?.isActive == true) return
            recoveryJob = scope.launch { handleDisconnect(callId) }
        } else {
            everConnectedSinceBind = true
            // A first connect with no tier recorded counts as TIER0_DIRECT, so a later resume uses
            // IceServerRepository.servers.
            if (lastSuccessfulTier == null) {
                lastSuccessfulTier = MediaTierId.TIER0_DIRECT
            }
            lastResetAttemptMs = 0L
            initialConnectWatchdogJob?.cancel()
            initialConnectWatchdogJob = null
            // A running recovery job sets state itself, so RECOVERING is not overwritten
            // underneath it.
            if (recoveryJob?.isActive != true) state = RouteState.CONNECTED
            controller?.onSessionRecovered()
        }
    }

    /**
     * Recovery for one disconnect. It waits a grace period and returns if the call changed or
     * media came back. Otherwise it tries, in order: the manual override, then the auto ladder; a
     * MANUAL forced tier; resuming the last ICE tier; same-tier retries; or the auto ladder. It
     * ends in escalationExhausted when every option fails.
     */
    internal suspend fun handleDisconnect(callId: String) {
        state = RouteState.DEGRADED
        // Shortly after binding, wait out the rest of the bind grace window instead of the normal grace.
        val elapsedSinceBindMs = System.currentTimeMillis() - boundAtMs
        // Example: bound at t=0 and disconnected at t=3000 gives 7000ms grace; disconnected at
        // t=12000 gives iceDisconnectedGraceMs. A negative elapsed time also gets the normal
        // grace.
        val graceMs = if (elapsedSinceBindMs in 0 until BIND_GRACE_MS) BIND_GRACE_MS - elapsedSinceBindMs else failoverParams.iceDisconnectedGraceMs
        delay(graceMs)

        if (boundCallId != callId) return
        if (lastKnownConnected) {
            state = RouteState.CONNECTED
            return
        }

        val ctrl = controller ?: return
        state = RouteState.RECOVERING
        TransportDiagnostics.log(TransportDiagnostics.Event.RECOVERY_STARTED, "media recovery starting for call=$callId")
        ctrl.onSessionInterrupted()

        // One 300000ms budget is shared by every path below.
        val deadlineMs = System.currentTimeMillis() + 300_000L

        // A hand-picked tier gets one retry; if it fails, the override is dropped for good and the
        // auto ladder runs with the remaining budget.
        val holdOverride = manualTierOverride
        if (holdOverride != null && manualTierOverrideCallId == callId) {

            if (runForcedTier(ctrl, callId, holdOverride)) return
            if (boundCallId != callId) return

            TransportDiagnostics.log(
                TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED,
                "hand-picked tier ${holdOverride.name} could not be re-established for " +
                    "call=$callId - dropping the manual override and continuing down the " +
                    "automatic ladder"
            )
            manualTierOverride = null
            manualTierOverrideCallId = null

            if (runAutoLadderWithRetryBudget(ctrl, callId, deadlineMs)) return
            escalationExhausted(ctrl, callId)
            return
        }

        // In MANUAL mode with a forced tier there is no fallback: one runForcedTier attempt, then
        // the call is reported lost.
        if (mediaMode == ConnectionMode.MANUAL) {
            val forcedNonIce = mediaForcedTier
            if (forcedNonIce != null) {
                if (runForcedTier(ctrl, callId, forcedNonIce)) return
                escalationExhausted(ctrl, callId)
                return
            }
        }

        val resumeTier = lastSuccessfulTier

        val resumeIceServers = resumeTier?.let { iceTierServers(it) }
        // Only the answerer resets here. For an offerer the reset comes from ConnectivityWatchdog
        // or onControlConnectionRestored, and this path just waits out the remaining budget.
        if (resumeTier != null && resumeIceServers != null) {
            val (servers, forceRelay) = resumeIceServers
            if (!boundIsOfferer) {
                ctrl.resetAndReconnectFromScratch(servers, forceRelay)
                if (boundCallId != callId) return
            }
            val remainingMs = deadlineMs - System.currentTimeMillis()
            if (remainingMs > 0 && awaitConnected(remainingMs)) {
                if (boundCallId == callId) state = RouteState.CONNECTED
                return
            }
            escalationExhausted(ctrl, callId)
            return
        }

        // Reached when the last tier has no ICE server list, such as a non-ICE tier or TIER2 with
        // no servers.
        if (resumeTier != null) {
            if (runSameTierRetryWithBudget(ctrl, callId, resumeTier, deadlineMs)) return
            escalationExhausted(ctrl, callId)
            return
        }

        // No tier has ever succeeded for this call, so the full auto ladder runs.
        if (runAutoLadderWithRetryBudget(ctrl, callId, deadlineMs)) return
        escalationExhausted(ctrl, callId)
    }

    /**
     * Skipped for a stale call, so a newer call is never reported lost.
     */
    private fun escalationExhausted(ctrl: CallMediaController, callId: String) {
        if (boundCallId != callId) return
        state = RouteState.FAILED
        TransportDiagnostics.log(TransportDiagnostics.Event.RECOVERY_FAILED, "media escalation ladder exhausted for call=$callId")
        ctrl.reportMediaPermanentlyLost()
    }

    /**
     * Maps a tier to the server list and forceRelay flag used for a reset. TIER0 and TIER1 both
     * use IceServerRepository.servers without forced relay. TIER2 uses its own list with forced
     * relay, or null when that list is empty. Non-ICE tiers give null.
     */
    internal fun iceTierServers(tier: MediaTierId): Pair<List<IceServerConfig>, Boolean>? = when (tier) {

        MediaTierId.TIER0_DIRECT, MediaTierId.TIER1_METERED -> IceServerRepository.servers to false
        MediaTierId.TIER2_OWN_COTURN -> IceServerRepository.tier2Servers()
            .takeIf { it.isNotEmpty() }?.let { it to true }
        else -> null
    }

    /**
     * Only non-ICE tiers can succeed here; Tor additionally needs torEnabled. The ICE tiers return
     * false.
     */
    private suspend fun tryExactTier(ctrl: CallMediaController, callId: String, tier: MediaTierId): Boolean {
        return when (tier) {
            MediaTierId.TIER3_HTTP_POLLING -> tryHttpPollingTier(ctrl, callId)
            MediaTierId.TIER4_TOR          -> torEnabled && tryTorTier(ctrl, callId)
            MediaTierId.TIER5_TLS_TCP      -> tryTlsTcpTier(ctrl, callId)
            MediaTierId.TIER0_DIRECT,
            MediaTierId.TIER1_METERED,
            MediaTierId.TIER2_OWN_COTURN   -> false

        }
    }

    /**
     * Keeps retrying one tier until deadlineMs. An answerer with ICE servers resets once and
     * waits. An offerer waits for the server to answer pings, resets, and waits up to 45s per
     * attempt. A tier without servers is retried via tryExactTier every 15s.
     */
    private suspend fun runSameTierRetryWithBudget(
        ctrl: CallMediaController,
        callId: String,
        tier: MediaTierId,
        deadlineMs: Long
    ): Boolean {
        val iceServers = iceTierServers(tier)

        if (iceServers != null && !boundIsOfferer) {
            val (servers, forceRelay) = iceServers
            ctrl.resetAndReconnectFromScratch(servers, forceRelay)
            if (boundCallId != callId) return true
            val remainingMs = deadlineMs - System.currentTimeMillis()
            if (remainingMs <= 0) return false
            return awaitConnected(remainingMs)
        }

        var attempt = 0
        while (true) {
            attempt++
            val ok = if (iceServers != null) {
                val waitMs = deadlineMs - System.currentTimeMillis()
                if (waitMs <= 0) {
                    TransportDiagnostics.log(
                        TransportDiagnostics.Event.RECOVERY_FAILED,
                        "same-tier (${tier.name}) retry budget " +
                            "(300000ms) exhausted waiting " +
                            "for server reachability for call=$callId"
                    )
                    return false
                }
                awaitServerReachableOrTimeout(ctrl, waitMs)
                if (boundCallId != callId) return true
                if (lastKnownConnected) return true
                val (servers, forceRelay) = iceServers
                ctrl.resetAndReconnectFromScratch(servers, forceRelay)
                if (boundCallId != callId) return true
                awaitConnected(45_000L)
            } else {
                tryExactTier(ctrl, callId, tier)
            }
            if (ok) return true
            if (boundCallId != callId) return true
            if (lastKnownConnected) return true
            val remainingMs = deadlineMs - System.currentTimeMillis()
            if (remainingMs <= 0) {
                TransportDiagnostics.log(
                    TransportDiagnostics.Event.RECOVERY_FAILED,
                    "same-tier (${tier.name}) retry budget " +
                        "(300000ms) exhausted after $attempt " +
                        "attempt(s) for call=$callId"
                )
                return false
            }
            TransportDiagnostics.log(
                TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED,
                "same-tier (${tier.name}) retry attempt $attempt failed for call=$callId - " +
                    "${remainingMs}ms left"
            )
            // The ICE branch is already paced by its ping and connect waits, so only the non-ICE
            // branch sleeps.
            if (iceServers == null) delay(15_000L)
            if (boundCallId != callId) return true
            if (lastKnownConnected) return true
        }
    }

    private const val SERVER_PROBE_INTERVAL_MS = 3_000L

    /**
     * Pings until one succeeds, the call is unbound, or maxWaitMs passes. Example: maxWaitMs =
     * 10000 with instant failing pings gives probes near 0, 3, 6 and 9s, then false.
     */
    internal suspend fun awaitServerReachableOrTimeout(
        ctrl: CallMediaController,
        maxWaitMs: Long
    ): Boolean {
        val deadlineMs = System.currentTimeMillis() + maxWaitMs
        var probeCount = 0
        while (System.currentTimeMillis() < deadlineMs) {
            probeCount++
            if (ctrl.pingServer()) {
                TransportDiagnostics.log(
                    TransportDiagnostics.Event.RECOVERY_STARTED,
                    "server reachability confirmed after $probeCount ping(s) - " +
                        "starting full reconnect now"
                )
                return true
            }
            if (boundCallId == null) return false
            delay(SERVER_PROBE_INTERVAL_MS)
        }
        return false
    }

    /**
     * One pass: ICE restart on the current configuration, metered TURN, own TURN if configured,
     * TLS/TCP, then HTTP polling. Tor is not part of the pass. Between steps, a stale call or a
     * connection that came back on its own ends the pass with true.
     */
    private suspend fun runAutoLadder(ctrl: CallMediaController, callId: String): Boolean {
        if (tryRestart(ctrl, callId, "ICE restart (current tier)")) return true
        if (boundCallId != callId) return true
        if (lastKnownConnected) return true

        val tier1Servers = IceServerRepository.tier1Servers()
        if (tryTier(ctrl, callId, tier1Servers, forceRelay = true, "METERED", MediaTierId.TIER1_METERED)) return true
        if (boundCallId != callId) return true
        if (lastKnownConnected) return true

        val tier2Servers = IceServerRepository.tier2Servers()
        if (tier2Servers.isNotEmpty() &&
            tryTier(ctrl, callId, tier2Servers, forceRelay = true, "OWN_COTURN", MediaTierId.TIER2_OWN_COTURN)
        ) return true
        if (boundCallId != callId) return true
        if (lastKnownConnected) return true

        if (tryTlsTcpTier(ctrl, callId)) return true
        if (boundCallId != callId) return true
        if (lastKnownConnected) return true
        if (tryHttpPollingTier(ctrl, callId)) return true
        if (boundCallId != callId) return true

        return false
    }

    /**
     * Repeats full passes 5s apart until one succeeds or deadlineMs passes. Example: passes of
     * about 60s fit roughly five times in the 300s budget.
     */
    private suspend fun runAutoLadderWithRetryBudget(
        ctrl: CallMediaController,
        callId: String,
        deadlineMs: Long
    ): Boolean {
        var attempt = 1
        var ladderResult = runAutoLadder(ctrl, callId)
        while (true) {
            if (ladderResult) return true
            if (boundCallId != callId) return true
            val remainingMs = deadlineMs - System.currentTimeMillis()
            if (remainingMs <= 0) {
                TransportDiagnostics.log(
                    TransportDiagnostics.Event.RECOVERY_FAILED,
                    "auto ladder retry budget (300000ms) " +
                        "exhausted after $attempt pass(es) for call=$callId"
                )
                return false
            }
            TransportDiagnostics.log(
                TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED,
                "auto ladder pass $attempt failed for call=$callId - ${remainingMs}ms left " +
                    "in retry budget, trying again in 5000ms"
            )
            delay(5_000L)
            if (boundCallId != callId) return true
            if (lastKnownConnected) return true
            attempt++
            ladderResult = runAutoLadder(ctrl, callId)
        }
    }

    /**
     * ICE tiers with an empty server list fail without touching the peer connection; Tor needs
     * torEnabled.
     */
    private suspend fun runForcedTier(ctrl: CallMediaController, callId: String, tier: MediaTierId): Boolean {
        return when (tier) {

            MediaTierId.TIER4_TOR       -> torEnabled && tryTorTier(ctrl, callId)
            MediaTierId.TIER3_HTTP_POLLING -> tryHttpPollingTier(ctrl, callId)
            MediaTierId.TIER5_TLS_TCP      -> tryTlsTcpTier(ctrl, callId)

            MediaTierId.TIER0_DIRECT,
            MediaTierId.TIER1_METERED,
            MediaTierId.TIER2_OWN_COTURN -> {
                val (servers, forceRelay, tierName) = when (tier) {
                    MediaTierId.TIER0_DIRECT    -> Triple(IceServerRepository.tier0Servers(), false, "TIER0_DIRECT (forced)")
                    MediaTierId.TIER1_METERED   -> Triple(IceServerRepository.tier1Servers(), true, "METERED (forced)")
                    MediaTierId.TIER2_OWN_COTURN -> Triple(IceServerRepository.tier2Servers(), true, "OWN_COTURN (forced)")
                    else -> error("unreachable - handled above")
                }
                if (servers.isEmpty()) return false
                tryTier(ctrl, callId, servers, forceRelay, tierName, tier)
            }
        }
    }

    /**
     * Switches to HTTP polling. Cancellation is rethrown, so cancelling recoveryJob stops the
     * switch; any other exception counts as a failure. On success it records the tier and label
     * for the still-bound call.
     */
    internal suspend fun tryHttpPollingTier(ctrl: CallMediaController, callId: String): Boolean {
        TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempting HTTP_POLLING tier escalation")
        val ok = try {
            ctrl.switchToHttpPollingTransport()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            TransportDiagnostics.warn("switchToHttpPollingTransport threw: ${e.javaClass.simpleName}")
            false
        }
        if (boundCallId != callId) return true
        if (ok) {
            state = RouteState.CONNECTED
            lastSuccessfulTier = MediaTierId.TIER3_HTTP_POLLING
            ctrl.reportProtocolLabel("TIER3 • HTTP POLLING")
            TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempted=HTTP_POLLING result=success")
        } else {
            TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempted=HTTP_POLLING result=failed")
        }
        return ok
    }

    /**
     * Same pattern as tryHttpPollingTier, for the TLS/TCP transport.
     */
    internal suspend fun tryTlsTcpTier(ctrl: CallMediaController, callId: String): Boolean {
        TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempting TIER5_TLS_TCP tier escalation")
        val ok = try {
            ctrl.switchToTlsTcpTransport()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            TransportDiagnostics.warn("switchToTlsTcpTransport threw: ${e.javaClass.simpleName}")
            false
        }
        if (boundCallId != callId) return true
        if (ok) {
            state = RouteState.CONNECTED
            lastSuccessfulTier = MediaTierId.TIER5_TLS_TCP
            ctrl.reportProtocolLabel("TIER5 • TLS/TCP")
            TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempted=TIER5_TLS_TCP result=success")
        } else {
            TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempted=TIER5_TLS_TCP result=failed")
        }
        return ok
    }

    /**
     * Same pattern as tryHttpPollingTier, for Tor; the label depends on the active Tor transport.
     */
    internal suspend fun tryTorTier(ctrl: CallMediaController, callId: String): Boolean {
        TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempting TOR tier escalation")
        val ok = try {
            ctrl.switchToTorTransport()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            TransportDiagnostics.warn("switchToTorTransport threw: ${e.javaClass.simpleName}")
            false
        }
        if (boundCallId != callId) return true
        if (ok) {
            state = RouteState.CONNECTED
            lastSuccessfulTier = MediaTierId.TIER4_TOR
            ctrl.reportProtocolLabel(torProtocolLabel())
            TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempted=TOR result=success")
        } else {
            TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId attempted=TOR result=failed")
        }
        return ok
    }

    /**
     * Unknown or missing transport names fall back to the plain "TOR" label.
     */
    private fun torProtocolLabel(): String = when (TorController.activeTransportName()) {
        "SNOWFLAKE" -> "TOR • SNOWFLAKE"
        "LYREBIRD_OBFS4" -> "TOR • OBFS4"
        "LYREBIRD_WEBTUNNEL" -> "TOR • WEBTUNNEL"
        else -> "TOR"
    }

    /**
     * Only the offerer restarts ICE and sends the offer; both roles then wait up to
     * iceRestartTimeoutMs for the connection.
     */
    private suspend fun tryRestart(ctrl: CallMediaController, callId: String, reason: String): Boolean {
        // Only the offerer drives the ICE restart; the answerer just waits for the connection.
        if (boundIsOfferer) {
            val offerSdp = suspendCancellableCoroutine<String?> { cont ->
                ctrl.restartIce({ sdp: String? -> if (cont.isActive) cont.resume(sdp) }, { _ -> if (cont.isActive) cont.resume(null) })
            }
            if (offerSdp == null) return false
            if (boundCallId != callId) return true
            ctrl.sendRenegotiationOffer(offerSdp)
        }
        val ok = awaitConnected(failoverParams.iceRestartTimeoutMs)
        TransportDiagnostics.log(if (ok) TransportDiagnostics.Event.RECOVERY_SUCCESS else TransportDiagnostics.Event.RECOVERY_FAILED, "$reason for call=$callId")
        if (ok) state = RouteState.CONNECTED
        return ok
    }

    /**
     * Applies a server set in place and falls back to recreating the peer connection if that
     * fails, then restarts ICE. On success it checks the nominated candidate type and labels the
     * route.
     */
    private suspend fun tryTier(
        ctrl: CallMediaController,
        callId: String,
        servers: List<IceServerConfig>,
        forceRelay: Boolean,
        tierName: String,
        tier: MediaTierId,
        forceFullRecreate: Boolean = false
    ): Boolean {
        val beforeState = state
        var applied = if (forceFullRecreate) ctrl.recreatePeerConnection(servers, forceRelay) else ctrl.applyIceTier(servers, forceRelay)

        if (!applied && !forceFullRecreate) {
            TransportDiagnostics.warn("applyIceTier($tierName) via setConfiguration failed - falling back to controlled PeerConnection recreation")
            applied = ctrl.recreatePeerConnection(servers, forceRelay)
        }
        if (!applied) {
            TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId tier=$tierName result=apply_failed")
            return false
        }
        if (!tryRestart(ctrl, callId, "tier escalation to $tierName")) {
            TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId old=$beforeState attempted=$tierName result=failed new=$beforeState")
            return false
        }
        if (boundCallId != callId) return true
        lastSuccessfulTier = tier
        val nominatedType = suspendCancellableCoroutine<String?> { cont -> ctrl.getNominatedCandidateType { type: String? -> if (cont.isActive) cont.resume(type) } }
        // Example: forceRelay true with type "host" gives the label "TURN (Metered) — unverified
        // (host)" for the METERED tier.
        val relayMismatch = forceRelay && nominatedType != "relay"
        if (relayMismatch) TransportDiagnostics.warn("tier=$tierName escalation reports CONNECTED but nominated candidateType=$nominatedType (expected relay) for call=$callId")
        ctrl.reportProtocolLabel(friendlyTierLabel(tierName, nominatedType, relayMismatch))
        TransportDiagnostics.log(TransportDiagnostics.Event.MEDIA_ROUTE_CHANGED, "call=$callId old=$beforeState attempted=$tierName result=success candidateType=$nominatedType new=$tierName")
        return true
    }

    /**
     * Matches by substring, so "METERED (forced)" and "TIER1_METERED" both give "TURN (Metered)".
     * A name matching none of the three falls back to a label built from the candidate type.
     */
    private fun friendlyTierLabel(tierName: String, nominatedType: String?, relayMismatch: Boolean): String {
        val base = when {
            tierName.contains("OWN_COTURN") -> "TURN (Own)"
            tierName.contains("METERED") -> "TURN (Metered)"
            tierName.contains("TIER0_DIRECT") -> "Direct (P2P)"
            else -> "TURN (${nominatedType ?: "relay"})"
        }
        return if (relayMismatch) "$base — unverified (${nominatedType ?: "unknown"})" else base
    }

    /**
     * Polls lastKnownConnected every 300ms until the deadline. A zero or negative timeout returns
     * the current value at once.
     */
    private suspend fun awaitConnected(timeoutMs: Long): Boolean {
        val deadlineMs = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadlineMs) {
            if (lastKnownConnected) return true
            delay(300)
        }
        return lastKnownConnected
    }
}
