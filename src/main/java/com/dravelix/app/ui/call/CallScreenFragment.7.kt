package com.dravelix.app.ui.call

import android.media.AudioManager
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.network.SignalMessage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CallScreenFragment : DialogFragment() {

    internal var callId: String = ""
    internal var audioCallEngine: AudioCallEngine? = null
    // TIER 3 HTTP Polling media engine.
    internal var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var torSessionToken: String? = null
    private var httpPollingSessionToken: String? = null
    private var httpPollingSessionKey: ByteArray? = null
    private var httpPollingKeyEpoch: Int = 0
    internal var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    // Epoch-ack handshake state, keyed by session token.
    private val pendingHttpPollingEpochAcks = mutableMapOf<String, CompletableDeferred<Boolean>>()
    // Set while the guest transports race each other.
    private var guestCallRaceActive: Boolean = false
    // Names the guest transport that already won the race. Only used while
    // guestCallRaceActive. This prevents a late HTTP Polling start from adopting
    // a second media engine once a winner is set.
    internal var guestCallRaceWinner: String? = null
    // TIER 5 manual-stream path.
    internal var manualStreamTierActive: Boolean = false
    private var httpPollingStartInFlight: Pair<String, CompletableDeferred<Boolean>>? = null

    private fun handleHttpPollingMediaReady(signal: SignalMessage) {
        val sid = signal.payload?.torSessionToken ?: return
        val keyB64 = signal.payload?.torSessionKeyBase64 ?: return
        val epoch = signal.payload?.keyEpoch ?: return
        Log.i("CallScreenFragment", "[http-poll][epoch] received proposal callId=$callId peerSessionId=$sid peerEpoch=$epoch localSessionId=$httpPollingSessionToken localEpoch=$httpPollingKeyEpoch")
        // Adopt the peer's proposal when there is no local token or the peer's token sorts lower.
        val shouldAdoptProposal =
            httpPollingSessionToken == null || (httpPollingSessionToken!!.compareTo(sid) > 0)
        // compareTo returns 0 for the current token, so a repeated proposal for the same session
        // is ignored and the running engine is kept.
        if (!shouldAdoptProposal) {
            // keep the current token; ignore this proposal message
            return
        }
        val previousProposedToken = httpPollingSessionToken
        httpPollingSessionToken = sid
        httpPollingSessionKey = CallMediaCrypto.keyFromBase64(keyB64)
        httpPollingKeyEpoch = epoch
        // Completing with false releases anyone still waiting to confirm the superseded token, so
        // they stop instead of waiting on a session that was replaced.
        if (previousProposedToken != null && previousProposedToken != sid) {
            pendingHttpPollingEpochAcks[previousProposedToken]?.takeIf { it.isActive }?.complete(false)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Outside a guest race, adopting HTTP Polling tears down the other engine and switches
            // to the manual-stream tier.
            if (!guestCallRaceActive) {
                audioCallEngine?.close()
                audioCallEngine = null
                manualStreamTierActive = true
            }
            // Replace any in-flight HTTP Polling engine for the previous epoch.
            httpPollingAudioEngine?.stop()
            httpPollingAudioEngine = null
            // stop() and the confirmation both suspend, so the fragment may have been detached by
            // the time they return.
            if (!isAdded) return@launch
            val remoteId = remoteUserId ?: return@launch
            // Start transmitting at this epoch only after the peer confirms it.
            if (!confirmHttpPollingEpochWithPeer(remoteId, sid, epoch)) {
                Log.w("CallScreenFragment", "[http-poll][epoch] peer did not confirm (adopted-proposal path) callId=$callId sessionId=$sid epoch=$epoch")
                return@launch
            }
            // The winner is checked again after confirmation because another transport can win
            // while this coroutine is suspended.
            if (guestCallRaceActive && guestCallRaceWinner != null) {
                Log.i("CallScreenFragment", "[guest-race] ${guestCallRaceWinner} already won callId=$callId - not starting HTTP Polling")
                return@launch
            }
            val key = CallMediaCrypto.keyFromBase64(keyB64)
            val started = startHttpPollingAudioEngine(sid, key, epoch)
            if (started) {
                reportProtocolLabelShared("TIER3 \u2022 HTTP POLLING")
                if (guestCallRaceActive) {
                    if (guestCallRaceWinner == null) {
                        guestCallRaceWinner = "http_polling"
                        Log.i("CallScreenFragment", "[guest-race] HTTP Polling connected first callId=$callId - stopping WebRTC/TIER5 attempts")
                        audioCallEngine?.close()
                        audioCallEngine = null
                        tlsTcpAudioEngine?.stop()
                        tlsTcpAudioEngine = null
                    } else {
                        httpPollingAudioEngine?.stop()
                        httpPollingAudioEngine = null
                    }
                }
            }
        }
    }

    private suspend fun startHttpPollingAudioEngine(
        sessionToken: String,
        key: ByteArray,
        keyEpoch: Int,
    ): Boolean {
        // A second start for the same token waits on the first one's result instead of creating a
        // second engine, and reports false after 120_000 ms (2 minutes).
        httpPollingStartInFlight?.takeIf { it.first == sessionToken }?.let { (_, deferred) ->
            return withTimeoutOrNull(120_000L) { deferred.await() } ?: false
        }
        httpPollingAudioEngine?.stop()
        val token = sessionManager.authToken ?: return false
        val deferred = CompletableDeferred<Boolean>()
        // This is set before start() so that concurrent callers for this token find it and join.
        httpPollingStartInFlight = sessionToken to deferred
        val engine = HttpPollingAudioEngine(
            relayBaseUrl = resolveRelayBaseUrl(),
            authToken = token,
            callId = callId,
            sessionKey = key,
            keyEpoch = keyEpoch,
            listener = object : TorAudioListener {
                override fun onConnected() {
                    // Only the first of onConnected/onError settles the result, and later
                    // callbacks have no effect.
                    deferred.complete(true)
                }

                override fun onError(message: String) {
                    deferred.complete(false)
                }
            },
        )
        httpPollingAudioEngine = engine
        val audioManager = requireContext().getSystemService(AudioManager::class.java)
        if (audioManager != null && audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        applySpeakerState()
        engine.start()
        // Restore the translation mic source for the newly selected transport.
        reconcileTranslationMicSource()
        // A timeout yields null, which is reported as false.
        val connected = withTimeoutOrNull(120_000L) { deferred.await() } ?: false
        // The slot is cleared only if it still belongs to this token, because a start for a
        // different token may have replaced it meanwhile.
        if (httpPollingStartInFlight?.first == sessionToken) {
            httpPollingStartInFlight = null
        }
        return connected
    }

}
