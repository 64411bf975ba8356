package com.dravelix.app.ui.call

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.IceServerRepository
import com.dravelix.app.domain.MediaTransport
import com.dravelix.app.domain.WebRtcTransport
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.MediaTierId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {

    private var callId: String = ""
    private var currentUserId: String? = null

    // WebRTC media engine of this call, if one is active.
    private var audioCallEngine: AudioCallEngine? = null

    // Per-callId start-in-flight guards: only the first starter drives the engine.
    private var httpPollingStartInFlight: Pair<String, CompletableDeferred<Boolean>>? = null
    private var tlsTcpStartInFlight: Pair<String, CompletableDeferred<Boolean>>? = null

    // --- Manual transport switching ---
    private enum class ActiveMediaTransport { WEBRTC, HTTP_POLLING, TLS_TCP, TOR }

    private var manualTier: MediaTierId? = null
    /**
     * Written from the engine's connection callback and read by the refetch loop.
     */
    @Volatile private var mediaEverConnected = false
    private var protocolSwitchInProgress = false
    private var terminalStateReached = false

    // Triple-tap detector on the protocol badge (see onProtocolBadgeTapped()):
    // 3 taps, each within 1s of the previous - anything slower resets the count.
    private var lastProtocolTapAtMs: Long = 0L
    private var protocolTapCount: Int = 0

    private var signalBacklogRefetchJob: Job? = null

    private fun fetchSignalBacklogOnce() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val signalsResponse = api.getSignals(callId)
                if (signalsResponse.isSuccessful) {
                    signalsResponse.body()?.forEach { msg ->
                        if (msg.senderId != currentUserId) {
                            handleSignal(msg)
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Polls the signal backlog every 2s for up to 45s, until media has connected
     * (unless a protocol switch is still in progress) or the call has ended.
     */
    private fun startSignalBacklogRefetch() {
        // Only one refetch loop runs at a time; restarting also restarts the 45 s window.
        signalBacklogRefetchJob?.cancel()
        signalBacklogRefetchJob = viewLifecycleOwner.lifecycleScope.launch {
            val startedAt = System.currentTimeMillis()
            // The delay runs before each fetch, so a window gives at most about 23 fetches, the
            // last near 46 s.
            while (isActive && System.currentTimeMillis() - startedAt < 45000L) {
                delay(2000L)
                // Re-checked after the delay because the fragment may have been detached or the
                // call ended while suspended.
                if (!isAdded || terminalStateReached) return@launch
                // Polling continues during a protocol switch even after media once connected,
                // since the new transport still needs signaling.
                if (mediaEverConnected && !protocolSwitchInProgress) return@launch
                try {
                    val signalsResponse = api.getSignals(callId)
                    if (signalsResponse.isSuccessful) {
                        (signalsResponse.body() ?: emptyList()).forEach { msg ->
                            if (msg.senderId != currentUserId) {
                                handleSignal(msg)
                            }
                        }
                    }
                } catch (e: Exception) {}
            }
            Log.i("CallScreenFragment", "[signal-refetch] window closed callId=$callId mediaEverConnected=$mediaEverConnected")
        }
    }

    private fun stopSignalBacklogRefetch() {
        signalBacklogRefetchJob?.cancel()
        signalBacklogRefetchJob = null
    }

    // While set, releaseMediaTransportsExcept() leaves all engines in place.
    private var guestCallRaceActive = false

    // Signals buffered while no engine was ready; replayed once the WebRTC engine is rebuilt.
    private val pendingPreEngineSignals = mutableListOf<SignalMessage>()

    // Non-WebRTC media engines.
    private var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var torAudioEngine: TorAudioEngine? = null

    private var relayBaseUrlCache: String? = null

    /**
     * Resolves the relay base URL for this call from the server.
     * Cached once resolved; falls back to own base URL when none is given or on error.
     */
    private suspend fun resolveRelayBaseUrl(): String {
        relayBaseUrlCache?.let { return it }
        val ownBase = RetrofitClient.baseUrl()
        val base = try {
            val response = api.getCallRelay(callId)
            val relayUrl = response.body()?.relayBaseUrl
            // A failed response with no body also falls back to the own base URL.
            if (relayUrl.isNullOrBlank()) ownBase else relayUrl
        } catch (e: Exception) {
            Log.w("CallScreenFragment", "[relay] could not resolve relay server for callId=$callId (${e.javaClass.simpleName}) - using own base URL")
            ownBase
        }
        // The fallback is cached as well, so after a failed lookup this call keeps the own base
        // URL without retrying.
        relayBaseUrlCache = base
        if (base != ownBase) {
            Log.i("CallScreenFragment", "[relay] callId=$callId media relay pinned to $base (own=$ownBase)")
        }
        return base
    }

    /** Exclusive-engine invariant: tear down everything except [keep]. */
    private fun releaseMediaTransportsExcept(keep: ActiveMediaTransport) {
        // While the guest race is active nothing is torn down, including the in-flight start
        // guards, so several engines can coexist.
        if (guestCallRaceActive) return

        if (keep != ActiveMediaTransport.WEBRTC) {
            audioCallEngine?.close()
            audioCallEngine = null
        }
        if (keep != ActiveMediaTransport.HTTP_POLLING) {
            httpPollingAudioEngine?.stop()
            httpPollingAudioEngine = null
            // The in-flight guard is dropped with its engine so a later start on this transport is
            // not held by a stale deferred.
            httpPollingStartInFlight = null
        }
        if (keep != ActiveMediaTransport.TLS_TCP) {
            tlsTcpAudioEngine?.stop()
            tlsTcpAudioEngine = null
            tlsTcpStartInFlight = null
        }
        if (keep != ActiveMediaTransport.TOR) {
            torAudioEngine?.stop()
            torAudioEngine = null
        }
    }

    /**
     * Rebuilds a WebRTC engine when a manual tier change needs it again after
     * another engine was torn down. Returns the currently-active engine if one
     * already exists, or null once the fragment is detached or the call has ended.
     */
    internal fun ensureWebRtcEngineForSwitch(): AudioCallEngine? {
        // An existing engine is returned as is; nothing is torn down or rebuilt.
        audioCallEngine?.let { return it }
        if (!isAdded || terminalStateReached) return null
        // Other engines are stopped before the new one starts, keeping one engine at a time.
        releaseMediaTransportsExcept(ActiveMediaTransport.WEBRTC)

        val appContext = requireContext().applicationContext
        val rustTransport: MediaTransport = WebRtcTransport(IceServerRepository.getServers())
        val engine = AudioCallEngine(appContext, rustTransport)
        engine.initialize()
        engine.setIceCandidateCallback { candidate, sdpMid, sdpMLineIndex ->
            val remote = getRemoteUserId() ?: return@setIceCandidateCallback
            viewLifecycleOwner.lifecycleScope.launch {
                relayIceCandidate(this@CallScreenFragment, remote, candidate, sdpMid, sdpMLineIndex)
            }
        }
        engine.setConnectionStateCallback { connected ->
            if (connected) mediaEverConnected = true
            ConnectionTransportManager.onMediaConnectionStateChanged(callId, connected)
        }
        audioCallEngine = engine
        engine.startAudio()
        applySpeakerState()
        reconcileTranslationMicSource()
        // The buffer is copied and cleared under its lock, then replayed outside it, so the replay
        // coroutine holds no lock and a later rebuild never replays the same signals twice.
        val buffered = synchronized(pendingPreEngineSignals) {
            val snapshot = pendingPreEngineSignals.toList()
            pendingPreEngineSignals.clear()
            snapshot
        }
        if (buffered.isNotEmpty()) {
            Log.i("CallScreenFragment", "[manual-switch] replaying ${buffered.size} signal(s) buffered while the engine was being rebuilt callId=$callId")
            viewLifecycleOwner.lifecycleScope.launch {
                buffered.forEach { handleSignal(it) }
            }
        }
        Log.i("CallScreenFragment", "[manual-switch] rebuilt WebRTC engine for an ICE-tier switch callId=$callId")
        return engine
    }

    /**
     * Triple-tap on the protocol badge starts a manual protocol switch.
     * Each tap must land within one second of the previous one.
     */
    private fun onProtocolBadgeTapped() {
        val now = System.currentTimeMillis()
        // Taps at 0, 600 and 1500 ms count 1, 2, 3 and trigger a switch; taps at 0 and 1200 ms
        // leave the count at 1.
        protocolTapCount = if (now - lastProtocolTapAtMs < 1000L) protocolTapCount + 1 else 1
        lastProtocolTapAtMs = now
        if (protocolTapCount < 3) return
        // The count restarts at zero, so a fourth quick tap does not trigger another switch; three
        // fresh taps are needed.
        protocolTapCount = 0
        if (protocolSwitchInProgress) {
            Log.i("CallScreenFragment", "[manual-switch] tap ignored - a switch to ${manualTier?.name} is still in progress callId=$callId")
            if (isAdded) Toast.makeText(requireContext(), "Переключение уже идёт, подождите", Toast.LENGTH_SHORT).show()
            return
        }
        initiateProtocolSwitch()
    }

}
