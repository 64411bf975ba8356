package com.dravelix.app.ui.call

import android.media.AudioManager
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.network.SignalPayload
import com.dravelix.app.transport.ConnectionTransportManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class CallScreenFragment : DialogFragment() {


    lateinit var callId: String

    private val agcEnabled = false

    private var torAudioEngine: TorAudioEngine? = null
    private var torSessionToken: String? = null
    private var httpPollingSessionToken: String? = null
    private var httpPollingSessionKey: ByteArray? = null
    /** Key epoch, bumped on each new HTTP Polling proposal. */
    private var httpPollingKeyEpoch: Int = 0
    /** Pending peer acknowledgements, keyed by session token. */
    private val pendingHttpPollingEpochAcks: MutableMap<String, CompletableDeferred<Boolean>> = mutableMapOf()
    /** Set once this side has switched the call to HTTP Polling. */
    var manualStreamTierActive: Boolean = false
    private var audioCallEngine: AudioCallEngine? = null

    private suspend fun startTorAudioEngine(sessionToken: String, key: ByteArray, keyEpoch: Int): Boolean {
        // Stops any running engine before it is replaced, so two engines never run for this
        // fragment.
        torAudioEngine?.stop()
        val authToken = getSessionManager().getAuthToken() ?: return false
        val d = CompletableDeferred<Boolean>()
        val query = "token=$authToken&callId=$callId&sessionToken=$sessionToken"
        val engine = TorAudioEngine(resolveRelayBaseUrl(), query, key, keyEpoch, callId, object : TorAudioListener {
            override fun onConnected() {
                if (d.isActive) d.complete(true)
            }

            override fun onError(message: String) {
                if (d.isActive) d.complete(false)
            }
        })
        torAudioEngine = engine
        engine.setAutoGainEnabled(agcEnabled)
        val audio = requireContext().getSystemService(AudioManager::class.java)
        // The mode is written only when it differs.
        if (audio != null && audio.mode != AudioManager.MODE_IN_COMMUNICATION) audio.mode = AudioManager.MODE_IN_COMMUNICATION
        applySpeakerState()
        engine.start()
        // A timeout counts as failure. Only the first listener callback decides the result.
        return withTimeoutOrNull(ConnectionTransportManager.torBootstrapTimeoutMs()) { d.await() } ?: false
    }

    /** The four media transports a call can run on. */
    private enum class ActiveMediaTransport { WEBRTC, HTTP_POLLING, TLS_TCP, TOR }

    suspend fun performHttpPollingSwitch(): Boolean {
        val remoteUserId = getRemoteUserId() ?: return false
        // Pre-increment, so the first proposal carries epoch 1.
        val keyEpoch = ++httpPollingKeyEpoch
        val candidateKey = CallMediaCrypto.generateKey()
        val candidateToken = java.util.UUID.randomUUID().toString()
        httpPollingSessionToken = candidateToken
        httpPollingSessionKey = candidateKey
        Log.i("CallScreenFragment", "[http-poll][epoch] proposing callId=$callId sessionId=$candidateToken epoch=$keyEpoch fingerprint=${CallMediaCrypto.fingerprint(candidateKey)}")
        sendSignal(
            type = "HTTP_POLLING_MEDIA_READY",
            receiverId = remoteUserId,
            payload = SignalPayload(
                torSessionToken = candidateToken,
                torSessionKey = CallMediaCrypto.keyToBase64(candidateKey),
                httpPollingKeyEpoch = keyEpoch
            )
        )
        // Other transports and the engine are closed before the peer confirms, so they are already
        // gone on a false return.
        releaseMediaTransportsExcept(ActiveMediaTransport.HTTP_POLLING)
        audioCallEngine?.close()
        audioCallEngine = null
        manualStreamTierActive = true
        // Re-confirm a bounded number of times when the session token was replaced by another proposal.
        val maxTokenMismatchAttempts = 3
        var attempt = 0
        // The fields are read back rather than using the candidate directly, since they may have
        // changed while sendSignal suspended. The candidate is only a fallback for null.
        var ourActiveToken = httpPollingSessionToken ?: candidateToken
        var ourActiveKey = httpPollingSessionKey ?: candidateKey
        var ourActiveEpoch = httpPollingKeyEpoch
        // At most 3 confirm rounds, each waiting up to 120 s, so the loop can suspend for about 6
        // minutes.
        while (attempt < maxTokenMismatchAttempts) {
            val peerAcked = confirmHttpPollingEpochWithPeer(remoteUserId, ourActiveToken, ourActiveEpoch)
            if (peerAcked) {
                return startHttpPollingAudioEngine(ourActiveToken, ourActiveKey, ourActiveEpoch)
            }
            // If the token is still the one just confirmed, no other proposal replaced it, so the
            // failure is final.
            val currentToken = httpPollingSessionToken
            if (currentToken == ourActiveToken) {
                Log.w("CallScreenFragment", "[http-poll][epoch] peer did not confirm callId=$callId sessionId=$ourActiveToken epoch=$ourActiveEpoch - aborting HTTP Polling switch")
                return false
            }
            // The session token changed since this attempt; re-confirm with the current values.
            Log.i("CallScreenFragment", "[http-poll][epoch] token changed under us callId=$callId was=$ourActiveToken now=$currentToken - re-confirming with the winning proposal")
            ourActiveToken = httpPollingSessionToken ?: candidateToken
            ourActiveKey = httpPollingSessionKey ?: candidateKey
            ourActiveEpoch = httpPollingKeyEpoch
            attempt += 1
        }
        return false
    }

    private suspend fun confirmHttpPollingEpochWithPeer(remoteUserId: String, sessionId: String, epoch: Int): Boolean {
        // Reuses a deferred an early ack already completed, so that ack is not lost.
        val deferred = pendingHttpPollingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }
        sendSignal("HTTP_POLLING_MEDIA_ACK", remoteUserId, SignalPayload(torSessionToken = sessionId, httpPollingKeyEpoch = epoch))
        Log.i("CallScreenFragment", "[http-poll][epoch] sent ack, awaiting peer's callId=$callId sessionId=$sessionId epoch=$epoch")
        // Wait up to 120 s for the peer's acknowledgement.
        val acked = withTimeoutOrNull(120_000L) { deferred.await() } ?: false
        // Removed on both outcomes, so a completed deferred never satisfies a later wait on the
        // same session token.
        pendingHttpPollingEpochAcks.remove(sessionId)
        if (acked) {
            Log.i("CallScreenFragment", "[http-poll][epoch] confirmed both sides callId=$callId sessionId=$sessionId epoch=$epoch")
        } else {
            Log.w("CallScreenFragment", "[http-poll][epoch] timed out waiting for peer ack callId=$callId sessionId=$sessionId epoch=$epoch")
        }
        return acked
    }

    private fun handleHttpPollingMediaAck(signal: SignalMessage) {
        val sessionId = signal.payload?.torSessionToken ?: return
        // An ack may arrive before the confirming side registers its wait, so this creates and
        // completes the deferred for a later getOrPut to find. Acks for an already completed or
        // cancelled deferred are ignored.
        pendingHttpPollingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }.takeIf { it.isActive }?.complete(true)
    }

}
