package com.dravelix.app.ui.call

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.network.SignalPayload
import com.dravelix.app.transport.ConnectionTransportManager
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CallScreenFragment : DialogFragment() {

    private var _binding: FragmentCallBinding? = null

    private var audioCallEngine: AudioCallEngine? = null
    private var callId: String? = null
    private var torSessionToken: String? = null
    private var torSessionKey: ByteArray? = null
    private var torKeyEpoch: Int = 0
    private var manualStreamTierActive: Boolean = false
    // Acknowledgement waiters keyed by Tor session token.
    private val pendingEpochAcks = mutableMapOf<String, CompletableDeferred<Boolean>>()
    private enum class ActiveMediaTransport { WEBRTC, HTTP_POLLING, TLS_TCP, TOR }
    private var torConnectingBlinkJob: Job? = null
    private fun showTorConnecting() {
        if (_binding == null) return
        // Cancels any earlier loop so that two loops never toggle alpha against each other.
        torConnectingBlinkJob?.cancel()
        binding.callProtocolText.text = "Connecting..."
        binding.callProtocolText.visibility = View.VISIBLE
        binding.callProtocolText.alpha = 1f
        torConnectingBlinkJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            var visible = true
            while (isActive) {
                delay(1000)
                // Stops the loop once the view binding is gone.
                if (_binding == null) return@launch
                visible = !visible
                binding.callProtocolText.alpha = if (visible) 1f else 0f
            }
        }
    }

    private fun stopTorConnectingBlink() {
        torConnectingBlinkJob?.cancel()
        torConnectingBlinkJob = null
        // Restores full alpha so the text is not left hidden mid-blink.
        if (_binding != null) binding.callProtocolText.alpha = 1f
    }

    private fun playTorConnectedChime() {
        try {
            // The volume is given on ToneGenerator's 0–100 scale.
            val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                // Let the tone finish before freeing the generator.
                delay(200L)
                tone.release()
            }
        } catch (e: Exception) {
            Log.w("CallScreenFragment", "Failed to play Tor-connected chime: ${e.message}")
        }
    }

    /**
     * Proposes a new Tor media session (token, key, epoch) to the peer, waits for Tor to become
     * ready and then confirms the epoch with the peer before starting the Tor audio engine.
     */
    private suspend fun performTorSwitch(): Boolean {
        showTorConnecting()
        val peerId = remoteUserId ?: return false
        // Each switch attempt takes a new epoch, even if an earlier attempt failed.
        torKeyEpoch += 1
        val epoch = torKeyEpoch
        val proposedKey = CallMediaCrypto.generateKey()
        val proposedToken = UUID.randomUUID().toString()
        // Stored before the proposal is sent so that a competing session arriving meanwhile can
        // overwrite these fields, which the confirm loop below detects by comparing tokens.
        torSessionToken = proposedToken
        torSessionKey = proposedKey
        Log.i(
            "CallScreenFragment",
            "[epoch] proposing callId=$callId sessionId=$proposedToken epoch=$epoch " +
                "fingerprint=${CallMediaCrypto.fingerprint(proposedKey)} reason=switch-to-tor",
        )
        val proposal = SignalPayload(
            torSessionToken = proposedToken,
            torMediaKey = CallMediaCrypto.keyToBase64(proposedKey),
            keyEpoch = epoch,
        )
        sendSignal("TOR_MEDIA_READY", peerId, proposal)
        val bootstrapMs = ConnectionTransportManager.torBootstrapTimeoutMs()
        // The bootstrap timeout plus 10 s of slack. A 60_000 ms bootstrap timeout gives a 70_000
        // ms wait.
        val waitMs = bootstrapMs + 10_000L
        // A timeout yields null, so only an explicit true counts as ready.
        val peerReady = withTimeoutOrNull(waitMs) { waitForTorReady() } == true
        if (!peerReady) return false

        // One media owner at a time while starting Tor tier.
        releaseMediaTransportsExcept(ActiveMediaTransport.TOR)
        audioCallEngine?.close()
        audioCallEngine = null
        manualStreamTierActive = true

        // Bounded re-negotiation: if the session token changes under us, re-read the current
        // session and confirm again, up to 3 attempts, then fail.
        repeat(3) {
            // Falls back to the proposed values if either field was cleared while waiting.
            val sessionToken = torSessionToken ?: proposedToken
            val sessionKey = torSessionKey ?: proposedKey
            val sessionEpoch = torKeyEpoch
            val confirmed = confirmEpochWithPeer(peerId, sessionToken, sessionEpoch)
            if (confirmed) {
                return startTorAudioEngine(sessionToken, sessionKey, sessionEpoch)
            }
            // Only retry when the token was replaced meanwhile.
            val currentToken = torSessionToken
            // An unchanged token means the peer simply never confirmed this session, so retrying
            // would only wait out the same timeout again; only a replaced token earns another
            // attempt.
            if (currentToken == sessionToken) {
                Log.w("CallScreenFragment", "[epoch] peer did not confirm callId=$callId sessionId=$sessionToken epoch=$sessionEpoch - aborting Tor switch")
                return false
            }
            Log.i("CallScreenFragment", "[epoch] token changed under us callId=$callId was=$sessionToken now=$currentToken - re-confirming with the winning proposal")
        }
        // Reached only when all three attempts saw the token replaced.
        return false
    }

    /**
     * Sends a TOR_MEDIA_ACK for the given session and epoch and waits for the peer's ack.
     * Returns true when the peer acknowledged the same session in time.
     */
    private suspend fun confirmEpochWithPeer(
        peerId: String,
        sessionId: String,
        epoch: Int,
    ): Boolean {
        // The waiter is registered before the ack is sent so that a reply to this send finds it.
        val deferred = pendingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }
        val ackPayload = SignalPayload(
            torSessionToken = sessionId,
            keyEpoch = epoch,
        )
        sendSignal("TOR_MEDIA_ACK", peerId, ackPayload)
        Log.i("CallScreenFragment", "[epoch] sent ack, awaiting peer's callId=$callId sessionId=$sessionId epoch=$epoch")

        // Wait for the peer's ACK, bounded by the Tor bootstrap timeout.
        val waitMs = ConnectionTransportManager.torBootstrapTimeoutMs() + 20_000L
        // A timeout yields null, which is treated the same as no ack.
        val ok = withTimeoutOrNull(waitMs) { deferred.await() } ?: false
        // Removed on success and on timeout alike, so a later confirm for the same token starts
        // with a fresh waiter.
        pendingEpochAcks.remove(sessionId)
        if (!ok) {
            Log.w("CallScreenFragment", "[epoch] timed out waiting for peer ack callId=$callId sessionId=$sessionId epoch=$epoch")
        } else {
            Log.i("CallScreenFragment", "[epoch] confirmed both sides callId=$callId sessionId=$sessionId epoch=$epoch")
        }
        return ok
    }

    /**
     * Completes the pending ack waiter for the session named in an incoming TOR_MEDIA_ACK.
     */
    private fun handleTorMediaAck(signal: SignalMessage) {
        val payload = signal.payload ?: return
        val sessionId = payload.torSessionToken ?: return
        val epoch = payload.keyEpoch ?: return
        Log.i("CallScreenFragment", "[epoch] received ack callId=$callId sessionId=$sessionId epoch=$epoch")
        val deferred = pendingEpochAcks[sessionId]
        // Acks for unknown sessions and repeat acks for an already completed waiter are dropped.
        // Matching is by session token alone, and the epoch is only logged.
        if (deferred != null && deferred.isActive) {
            deferred.complete(true)
        }
    }

}
