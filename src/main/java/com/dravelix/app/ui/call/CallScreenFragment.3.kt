package com.dravelix.app.ui.call

import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.domain.IceServerRepository
import com.dravelix.app.domain.WebRtcTransport
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.network.SignalPayload
import com.dravelix.app.transport.ConnectionTransportManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {

    // ── Configuration ───────────────────────────────────────────────────────

    var callId: String = ""
    internal var callSource: String? = null
    private var isIncoming = false

    // ── State ───────────────────────────────────────────────────────────────

    @Volatile
    private var mediaEverConnected: Boolean = false

    // ── Audio engine ────────────────────────────────────────────────────────

    private var audioCallEngine: AudioCallEngine? = null

    // ── Tier 3: HTTP Polling engine ─────────────────────────────────────
    private var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var httpPollingOnlyCallBound: Boolean = false
    private var httpPollingSessionToken: String? = null

    // ── Tier 5: TLS/TCP engine ──────────────────────────────────────────
    private var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var tlsTcpOnlyCallBound: Boolean = false
    private var tlsTcpSessionToken: String? = null

    // ── Translation audio ───────────────────────────────────────────────────
    private var translationAudioActive: Boolean = false

    // ── Audio level monitoring ───────────────────────────────────────────────
    private var audioLevelJob: Job? = null

    // ── State machine conflict guards ────────────────────────────────────────

    private var terminalStateReached: Boolean = false

    private var offerStarted: Boolean = false

    // ── Tor session token ────────────────────────────────────────────────────

    private var torSessionToken: String? = null
    private var torOnlyCallBound: Boolean = false

    // ── Transport switching guards ───────────────────────────────────────────

    private var manualStreamTierActive: Boolean = false
    private var protocolSwitchInProgress: Boolean = false
    private var resetAndReconnectInFlight: Boolean = false

    // ── View binding ─────────────────────────────────────────────────────────

    private var _binding: FragmentCallBinding? = null

    // ── Signals received before the engine exists ────────────────────────────

    private val pendingPreEngineSignals = mutableListOf<SignalMessage>()

    // ── Pre-warm and pre-accept hold ─────────────────────────────────────────

    private var preWarmStarted: Boolean = false
    private var preAcceptHold: Boolean = false
    private val heldActions = mutableListOf<suspend () -> Unit>()
    private var coordinatorBindPending: Boolean = false

    private var guestCallRaceActive: Boolean = false
    private var guestCallRaceWinner: String? = null
    private var guestWebRtcVerifyAttempt: Int = 0

    // ── Audio level monitoring ───────────────────────────────────────────────

    private fun startAudioLevelMonitoring() {
        // Idempotent: a second start while the poll is still running is ignored, so only one loop
        // ever updates the bars.
        if (audioLevelJob?.isActive == true) return
        audioLevelJob = viewLifecycleOwner.lifecycleScope.launch {
            // Polls every 300 ms until the job is cancelled or the call reaches a terminal state.
            while (isActive && !terminalStateReached) {
                audioCallEngine?.let { engine ->
                    if (_binding != null) {
                        engine.fetchAudioLevels { local, remote ->
                            val localD = local.toDouble()
                            val remoteD = remote.toDouble()
                            if (guestCallRaceActive) {
                                Log.d(
                                    "CallScreenFragment",
                                    "[guest-race][audio-diag] local=$localD remote=$remoteD callId=$callId",
                                )
                            }
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                // Levels are scaled to a percentage and clamped, e.g. 0.42 gives
                                // 42 and 1.3 gives 130, clamped to 100.
                                setLevelBarProgress(binding.micLevelBar, (localD * 100).toInt().coerceIn(0, 100))
                                setLevelBarProgress(binding.incomingLevelBar, (remoteD * 100).toInt().coerceIn(0, 100))
                            }
                        }
                    }
                }
                delay(300)
            }
        }
    }

    private fun stopAudioLevelMonitoring() {
        audioLevelJob?.cancel()
        audioLevelJob = null
        // The view may already be destroyed at this point, so the bars are reset only while a
        // binding exists.
        if (_binding != null) {
            setLevelBarProgress(binding.micLevelBar, 0)
            setLevelBarProgress(binding.incomingLevelBar, 0)
        }
    }

    // ── Audio engine setup ───────────────────────────────────────────────────

    private fun setupAudioEngine(servers: List<IceServerConfig>? = null, forceRelay: Boolean = false, prewarm: Boolean = false) {
        // On accept, complete the coordinator bind that was deferred during pre-accept.
        if (!prewarm && audioCallEngine != null && coordinatorBindPending) {
            completePendingCoordinatorBind()
            return
        }
        // Only one media path may own the call; any bound engine or forced-tier controller stops a
        // second setup.
        if (audioCallEngine != null || torOnlyCallBound || httpPollingOnlyCallBound || tlsTcpOnlyCallBound) return
        // While a reset is in flight, only a call that passes explicit servers may build an
        // engine.
        if (manualStreamTierActive || protocolSwitchInProgress || (resetAndReconnectInFlight && servers == null)) return
        // Each guest setup starts a fresh race with no winner.
        if (callSource == "web_guest") {
            guestCallRaceActive = true
            guestCallRaceWinner = null
            guestWebRtcVerifyAttempt = 0
        }

        if (ConnectionTransportManager.isForceTorMediaEnabled()) {
            if (torSessionToken != null) return
            torOnlyCallBound = true
            ConnectionTransportManager.bindActiveCall(
                callId,
                buildForceTorMediaController(),
            )
            return
        }

        when (ConnectionTransportManager.currentForcedNonIceTier()) {
            com.dravelix.app.transport.MediaTierId.TIER3_HTTP_POLLING -> {
                if (httpPollingSessionToken != null) return
                httpPollingOnlyCallBound = true
                ConnectionTransportManager.bindActiveCall(
                    callId,
                    buildForceHttpPollingMediaController(),
                )
                return
            }
            com.dravelix.app.transport.MediaTierId.TIER4_TOR -> {
                if (torSessionToken != null) return
                torOnlyCallBound = true
                ConnectionTransportManager.bindActiveCall(
                    callId,
                    buildForceTorMediaController(),
                )
                return
            }
            com.dravelix.app.transport.MediaTierId.TIER5_TLS_TCP -> {
                if (tlsTcpSessionToken != null) return
                tlsTcpOnlyCallBound = true
                ConnectionTransportManager.bindActiveCall(
                    callId,
                    buildForceTlsTcpMediaController(),
                )
                return
            }
            else -> {}
        }

        val engine = AudioCallEngine(
            context = requireContext().applicationContext,
            mediaTransport = WebRtcTransport(
                servers = servers ?: IceServerRepository.getServers(),
            ),
        )
        engine.initialize()
        // When pre-warming an incoming call (engine created before Accept tap),
        // gate the audio track off until the user taps Accept.
        if (prewarm && isIncoming) engine.setAudioGate(false)
        if (servers != null) {
            engine.applyIceTier(servers, forceRelay)
        }
        if (guestCallRaceActive) {
            // Guest calls always add a relay-forced tier with the default servers, after any
            // caller-supplied tier.
            engine.applyIceTier(IceServerRepository.getServers(), true)
        }
        engine.setIceCandidateCallback { candidate, sdpMid, sdpMLineIndex ->
            val remoteUserId = getRemoteUserId() ?: return@setIceCandidateCallback
            viewLifecycleOwner.lifecycleScope.launch {
                val payload = SignalPayload()
                payload.candidate             = candidate
                payload.candidateSdpMid       = sdpMid
                payload.candidateSdpMLineIndex = sdpMLineIndex
                val msg = SignalMessage("signal", remoteUserId, payload)
                ConnectionTransportManager.sendSignalViaBestTier(msg)
            }
        }

        // Protocol label callback
        engine.setConnectionProtocolCallback { protocolLabel ->
            viewLifecycleOwner.lifecycleScope.launch {
                reportProtocolLabelShared(protocolLabel)
            }
        }

        // Report media connection state to the transport manager.
        engine.setConnectionStateCallback { connected ->
            if (connected) {
                // Never reset to false here, so it records whether media connected at any point in
                // the call.
                mediaEverConnected = true
            }
            ConnectionTransportManager.onMediaConnectionStateChanged(callId, connected)
        }

        // The winner was cleared on entry, so this only fires if HTTP polling or TLS/TCP claimed
        // the race while this engine was being built; the new engine is then closed and discarded.
        if (guestCallRaceActive && (guestCallRaceWinner == "http_polling" || guestCallRaceWinner == "tls_tcp")) {
            engine.close()
            return
        }

        // Set before the engine is published and pending signals are replayed, so work routed
        // through runOrHold in the meantime is queued until Accept.
        preAcceptHold = prewarm && isIncoming

        audioCallEngine = engine
        if (translationAudioActive) {
            reconcileTranslationMicSource()
        }

        // Replay any signals that arrived before engine was ready
        val drained = synchronized(pendingPreEngineSignals) { pendingPreEngineSignals.toList().also { pendingPreEngineSignals.clear() } }
        if (drained.isNotEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch { replayPendingSignals(drained) }
        }

        if (guestCallRaceActive) {
            // This replaces the callback set above, so in a guest race mediaEverConnected and
            // onMediaConnectionStateChanged are no longer updated. Only the first connected event
            // wins; later events and disconnects are ignored.
            engine.setConnectionStateCallback { connected ->
                if (!connected || guestCallRaceWinner != null) return@setConnectionStateCallback
                guestCallRaceWinner = "webrtc"
                Log.i("CallScreenFragment", "[guest-race] WebRTC (TIER1) connected first callId=$callId - stopping HTTP Polling/TIER5 attempts")
                reportProtocolLabelShared("TIER1 • WEBRTC")
                httpPollingAudioEngine?.stop()
                httpPollingAudioEngine = null
                tlsTcpAudioEngine?.stop()
                tlsTcpAudioEngine = null
                scheduleGuestWebRtcBidirectionalVerification(callId)
            }
        } else if (servers == null) {
            // Bind the WebRTC engine to the coordinator as the call MediaController.
            // On pre-accept prewarm, defer the bind until Accept.
            if (prewarm) {
                // Completed by the next non-prewarm setupAudioEngine call through
                // completePendingCoordinatorBind.
                coordinatorBindPending = true
            } else {
                ConnectionTransportManager.bindActiveCall(
                    callId,
                    buildCallMediaController(engine),
                    startBackgroundUpgrade = !isIncoming,
                )
            }
        }
        startSignalBacklogRefetch()
    }

    private fun completePendingCoordinatorBind() {
        coordinatorBindPending = false
        val engine = audioCallEngine ?: return
        ConnectionTransportManager.bindActiveCall(
            callId,
            buildCallMediaController(engine),
            startBackgroundUpgrade = !isIncoming,
        )
        startSignalBacklogRefetch()
    }

    /**
     * Outgoing pre-warm builds the engine and sends the offer at once; the audio gate is closed
     * only for incoming pre-warm.
     */
    private fun preWarmOutgoingCall() {
        if (preWarmStarted || isIncoming || terminalStateReached || audioCallEngine != null || offerStarted) return
        if (getRemoteUserId() == null || callSource == "web_guest") return
        if (ConnectionTransportManager.isForceTorMediaEnabled() ||
            ConnectionTransportManager.currentForcedNonIceTier() != null ||
            manualStreamTierActive ||
            protocolSwitchInProgress ||
            resetAndReconnectInFlight
        ) return

        preWarmStarted = true
        setupAudioEngine(prewarm = true)
        // setupAudioEngine can return without an engine (for example a bound forced tier), so the
        // flag is cleared to let a later attempt retry.
        if (audioCallEngine == null) {
            preWarmStarted = false
            return
        }
        createAndSendOffer()
    }

    /** Runs immediately, or queues until Accept (incoming pre-warm). */
    suspend fun runOrHold(action: suspend () -> Unit) {
        // Held actions run later on Accept, in the order they were queued.
        if (preAcceptHold) {
            heldActions += action
            return
        }
        action()
    }

    private fun releasePreAcceptHold() {
        // Safe to call repeatedly; only the first call after a hold opens the gate and flushes the
        // queue.
        if (!preAcceptHold) return
        preAcceptHold = false
        audioCallEngine?.setAudioGate(true)
        // Copied and cleared before launching, so actions queued after this point are not run
        // twice.
        val actions = heldActions.toList()
        heldActions.clear()
        viewLifecycleOwner.lifecycleScope.launch {
            actions.forEach { it() }
        }
    }

    private fun preWarmIncomingCall() {
        if (preWarmStarted || !isIncoming || terminalStateReached || audioCallEngine != null) return
        if (getRemoteUserId() == null || callSource == "web_guest") return
        if (ConnectionTransportManager.isForceTorMediaEnabled() ||
            ConnectionTransportManager.currentForcedNonIceTier() != null ||
            manualStreamTierActive ||
            protocolSwitchInProgress ||
            resetAndReconnectInFlight
        ) return

        preWarmStarted = true
        setupAudioEngine(prewarm = true)
        if (audioCallEngine == null) {
            preWarmStarted = false
            return
        }
    }

    private fun createAndSendOffer(): Boolean {
        // A repeat call is a no-op that still reports success.
        if (offerStarted) return true
        // With no remote user the flag stays false, so a later call can still send the offer.
        val remoteId = getRemoteUserId() ?: return false
        // Set before the offer is requested, so any call made while the offer is pending returns
        // early instead of creating a second offer.
        offerStarted = true
        audioCallEngine?.createOffer(
            onSdpReady = { sdp ->
                viewLifecycleOwner.lifecycleScope.launch {
                    onOfferCreated(remoteId, sdp)
                }
            },
            onError = { error ->
                viewLifecycleOwner.lifecycleScope.launch {
                    onOfferFailed(error)
                }
            },
        )
        return true
    }

}
