package com.dravelix.app.ui.call

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.network.CallSession
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.push.CallVibrator
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.MainActivity
import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CallScreenFragment : DialogFragment() {

    private val gson = Gson()
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null
    private var serverStateListener: ((Boolean) -> Unit)? = null
    // Fallback: poll call status periodically
    private var callStatusPollJob: Job? = null

    private fun startCallStatusPollFallback() {
        // Only one poll loop may run at a time.
        if (callStatusPollJob?.isActive == true) return
        callStatusPollJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive && !terminalStateReached) {
                delay(8000L)
                // Check again after the 8 s wait, because the call may have become terminal
                // meanwhile.
                if (!isActive || terminalStateReached) break
                try {
                    val response = api.getCall(callId)
                    if (response.isSuccessful) {
                        response.body()?.let { call ->
                            if (isAdded && !terminalStateReached) applyCallState(call)
                        }
                    }
                } catch (e: Exception) { }
            }
        }
    }

    private fun stopCallStatusPollFallback() {
        callStatusPollJob?.cancel()
        callStatusPollJob = null
    }

    private fun startRealtimeCallEvents() {
        // Remove any earlier listener first, so calling this again never registers two.
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        val fragment = this
        val listener = ConnectionTransportManager.ControlEventListener { eventName, data ->
            when (eventName) {
                "call-updated" -> {
                    // Malformed payloads parse to null and are dropped.
                    val call = runCatching { gson.fromJson(data, CallSession::class.java) }.getOrNull()
                    if (call != null && call.id == fragment.callId) {
                        // Handling always runs on the main dispatcher in the view lifecycle scope,
                        // whatever thread delivered the event.
                        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            fragment.onRealtimeCallUpdated(call)
                        }
                    }
                }
                "signal" -> {
                    val signal = runCatching { gson.fromJson(data, SignalMessage::class.java) }.getOrNull()
                    // Ignore signals for other calls and signals this user sent, which come back
                    // through the same control channel.
                    if (signal != null && signal.callId == fragment.callId && signal.senderId != fragment.currentUserId) {
                        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            fragment.onRealtimeSignal(signal)
                        }
                    }
                }
            }
        }
        controlListener = listener
        ConnectionTransportManager.addControlListener(listener)

        // Track server connection state changes.
        serverStateListener?.let { ConnectionTransportManager.removeControlStateListener(it) }
        val stateListener: (Boolean) -> Unit = { connected ->
            fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                fragment.onRealtimeServerState(connected)
            }
        }
        serverStateListener = stateListener
        ConnectionTransportManager.addControlStateListener(stateListener)
    }

    private fun stopRealtimeCallEvents() {
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = null
        serverStateListener?.let { ConnectionTransportManager.removeControlStateListener(it) }
        serverStateListener = null
    }

    fun applyCallState(call: CallSession) {
        // After a terminal status, later updates are ignored.
        if (terminalStateReached) return

        // Captura o callSource sinalizado pelo backend.
        callSource = call.callSource
        // Descobre o outro participante desta chamada
        val currentUserId = currentUserId
        if (currentUserId != null) {
            // If this user is neither caller nor callee, the existing peerId is kept.
            peerId = if (call.callerId == currentUserId) call.calleeId
            else if (call.calleeId == currentUserId) call.callerId else peerId
        }
        if (call.status == "accepted") {
            CallVibrator.stopAll(requireContext())
            // Silence the incoming ring
            if (isIncoming) (activity as? MainActivity)?.silenceIncomingCall(callId)
        }
        if (call.status == "accepted") {
            setupAudioEngine()
        } else if (call.status == "calling" || call.status == "ringing") {
            // Pre-warm only after the call has reached the server.
            if (isIncoming) preWarmIncomingCall() else preWarmOutgoingCall()
        }
        // Connected flag always tracks call.status.
        serverConnected = call.status == "accepted"
        renderState(isIncoming, call.status, call.autoDeclinedReason)
        renderPeerLanguageTag(call)
        // Once the call is accepted, the reconnect indicator is no longer
        // meaningful — clear it so it can't linger behind the connected state.
        if (serverConnected) {
            binding.translationTimerText.text?.let { txt ->
                if (txt.toString() == "No server connection") {
                    binding.translationTimerText.text = ""
                    binding.translationTimerText.visibility = View.GONE
                }
            }
        }
        if (fastOn) {
            paintFastButtons()
        }
        renderTranslationControls(call)
        syncTranslationAudioState(call)

        when (call.status) {
            "accepted" -> {
                // The caller is the side that is not incoming, so it passes true.
                startAcceptedAudioSession(!isIncoming)
            }
            "timeout", "ended", "cancelled", "declined" -> renderTerminalState(call.status, call.autoDeclinedReason)
            else -> {}
        }
    }

    private suspend fun startTlsTcpAudioEngine(sessionToken: String, key: ByteArray, keyEpoch: Int): Boolean {
        val inFlight = tlsTcpStartInFlight
        // If a start for this same session is already running, wait for its result rather than
        // stopping that engine and racing it. A timeout after 120 s counts as not connected.
        if (inFlight != null && inFlight.first == sessionToken) {
            // Another caller is already starting the engine for this session.
            // Wait for its result instead of tearing it down and racing.
            return withTimeoutOrNull(120000L) { inFlight.second.await() } ?: false
        }
        // Stop any previous engine before a new one replaces the tlsTcpAudioEngine reference.
        tlsTcpAudioEngine?.stop()

        val token = sessionManager.getAuthToken() ?: return false
        val deferred = CompletableDeferred<Boolean>()
        // Publish the marker before the engine starts, so a concurrent caller for this session
        // finds it and waits.
        tlsTcpStartInFlight = sessionToken to deferred
        // Resolve the relay endpoint
        val relayBase = resolveRelayBaseUrl()
        val engine = TlsTcpAudioEngine(
            relayHost = relayBase,
            sessionToken = token,
            callId = callId,
            audioKey = key,
            keyEpoch = keyEpoch,
            listener = object : TorAudioListener {
                override fun onConnected() {
                    // The deferred takes only its first completion, so a later onDisconnected
                    // after a successful connect does not change the result already returned.
                    deferred.complete(true)
                }

                override fun onDisconnected() {
                    deferred.complete(false)
                }
            }
        )
        tlsTcpAudioEngine = engine

        // Ensure MODE_IN_COMMUNICATION is active.
        val am = requireContext().getSystemService(android.media.AudioManager::class.java)
        if (am != null && am.mode != android.media.AudioManager.MODE_IN_COMMUNICATION) {
            am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
        }
        applySpeakerState()

        engine.start()
        reconcileTranslationMicSource()

        // Wait up to 120000 ms (2 minutes) for onConnected or onDisconnected. A timeout yields
        // false.
        val connected = withTimeoutOrNull(120000L) { deferred.await() } ?: false
        // Clear the in-flight marker only if it still belongs to this session. A later start for
        // another session may have replaced it while this one was waiting.
        if (tlsTcpStartInFlight?.first == sessionToken) {
            tlsTcpStartInFlight = null
        }
        return connected
    }

}
