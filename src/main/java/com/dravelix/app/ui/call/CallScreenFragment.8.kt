package com.dravelix.app.ui.call

import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.network.SignalPayload
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

class CallScreenFragment : DialogFragment() {

    internal var callId: String? = null
    private var guestCallRaceActive = false
    internal var guestCallRaceWinner: String? = null

    companion object {
        private const val TAG = "CallScreenFragment"
        private const val TLS_TCP_EPOCH_ACK_TIMEOUT_MS = 120_000L
        private const val TLS_TCP_EPOCH_MAX_TOKEN_RACE_RETRIES = 3
    }

    private enum class ActiveMediaTransport {
        WEBRTC,
        HTTP_POLLING,
        TLS_TCP,
        TOR,
    }

    internal var audioCallEngine: AudioCallEngine? = null
    internal var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    internal var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var torSessionToken: String? = null
    private var tlsTcpSessionToken: String? = null
    private var tlsTcpSessionKey: ByteArray? = null
    private var tlsTcpKeyEpoch: Int = 0
    internal var manualStreamTierActive = false
    // TIER5 epoch ack protocol: deferred waits keyed by session token.
    private val pendingTlsTcpEpochAcks = mutableMapOf<String, CompletableDeferred<Boolean>>()

    /**
     * TIER5: proposes a fresh TLS/TCP session to the peer, confirms the epoch with it and starts
     * the TLS/TCP audio engine once both sides agree.
     */
    internal suspend fun performTlsTcpSwitch(): Boolean {
        val receiverId = getRemoteUserId() ?: return false

        // Propose: mint a fresh session token/key and bump the epoch locally. The adopter side
        // (handleTlsTcpMediaReady) may instead adopt a lower-token incoming proposal if one
        // races ours before we finish confirming this one.
        tlsTcpKeyEpoch += 1
        val proposedKey = CallMediaCrypto.generateKey()
        var proposedToken = UUID.randomUUID().toString()
        tlsTcpSessionToken = proposedToken
        tlsTcpSessionKey = proposedKey
        Log.i(TAG, "[tier5][epoch] proposing callId=$callId sessionId=$proposedToken epoch=$tlsTcpKeyEpoch fingerprint=${CallMediaCrypto.fingerprint(proposedKey)}")
        sendSignal(
            type = "TIER5_MEDIA_READY",
            receiverId = receiverId,
            payload = SignalPayload(
                torSessionToken = proposedToken,
                torSessionKeyBase64 = CallMediaCrypto.keyToBase64(proposedKey),
                keyEpoch = tlsTcpKeyEpoch,
            )
        )
        // Other transports and WebRTC are torn down before confirmation, so a failed confirm
        // leaves no media engine running.
        releaseMediaTransportsExcept(ActiveMediaTransport.TLS_TCP)
        audioCallEngine?.close()
        audioCallEngine = null
        manualStreamTierActive = true

        // Each attempt can wait up to 120 s for an ack, so three token changes can take up to 360
        // s before giving up.
        repeat(TLS_TCP_EPOCH_MAX_TOKEN_RACE_RETRIES) {
            // Re-read the token/key each iteration: a concurrent winning inbound proposal
            // (handleTlsTcpMediaReady) can swap what we need to confirm out from under us.
            val sessionToken = tlsTcpSessionToken ?: proposedToken
            val key = tlsTcpSessionKey ?: proposedKey
            val epoch = tlsTcpKeyEpoch
            if (confirmTlsTcpEpochWithPeer(receiverId, sessionToken, epoch)) {
                return startTlsTcpAudioEngine(sessionToken, key, epoch)
            }
            // Not confirmed. If the session token changed underneath us, a concurrent proposal
            // won the race — re-confirm against the winning token; otherwise our own ack
            // genuinely timed out.
            if (tlsTcpSessionToken != sessionToken) {
                Log.i(TAG, "[tier5][epoch] token changed under us callId=$callId was=$sessionToken now=$tlsTcpSessionToken - re-confirming with the winning proposal")
                return@repeat
            }
            Log.w(TAG, "[tier5][epoch] peer did not confirm callId=$callId sessionId=$sessionToken epoch=$epoch - aborting TIER5 TLS/TCP switch")
            return false
        }
        // Reached only after every attempt ended with a changed token.
        return false
    }

    /**
     * Sends a TIER5_MEDIA_ACK for [sessionToken]/[epoch] and suspends until the peer's ack
     * completes the pending deferred (see [handleTlsTcpMediaAck]) or
     * [TLS_TCP_EPOCH_ACK_TIMEOUT_MS] elapses.
     */
    private suspend fun confirmTlsTcpEpochWithPeer(receiverId: String, sessionToken: String, epoch: Int): Boolean {
        // Reuses a deferred that an early ack from handleTlsTcpMediaAck may already have
        // completed, so await returns at once.
        val ackSignal = pendingTlsTcpEpochAcks.getOrPut(sessionToken) { CompletableDeferred() }
        sendSignal(
            type = "TIER5_MEDIA_ACK",
            receiverId = receiverId,
            payload = SignalPayload(
                torSessionToken = sessionToken,
                keyEpoch = epoch,
            )
        )
        Log.i(TAG, "[tier5][epoch] sent ack, awaiting peer's callId=$callId sessionId=$sessionToken epoch=$epoch")
        // A timeout yields null, and "== true" turns it into false.
        val acked = withTimeoutOrNull(TLS_TCP_EPOCH_ACK_TIMEOUT_MS) { ackSignal.await() } == true
        // Removed whatever the outcome, so a later wait on the same token starts from a fresh
        // deferred.
        pendingTlsTcpEpochAcks.remove(sessionToken)
        if (!acked) {
            Log.w(TAG, "[tier5][epoch] timed out waiting for peer ack callId=$callId sessionId=$sessionToken epoch=$epoch")
        } else {
            Log.i(TAG, "[tier5][epoch] confirmed both sides callId=$callId sessionId=$sessionToken epoch=$epoch")
        }
        return acked
    }

    /** Completes the pending epoch ack for the session token carried by the peer's TIER5_MEDIA_ACK. */
    private fun handleTlsTcpMediaAck(signal: SignalMessage) {
        val sessionToken = signal.payload?.torSessionToken ?: return
        // If the peer's ack arrives before we start waiting, this creates an already-completed
        // deferred that confirmTlsTcpEpochWithPeer later picks up, so an early ack is not lost.
        pendingTlsTcpEpochAcks.getOrPut(sessionToken) { CompletableDeferred() }
            .takeIf { it.isActive }
            ?.complete(true)
    }

    /** Handles the peer's TIER5_MEDIA_READY proposal: adopts it if it wins, then confirms the epoch and starts TLS/TCP media. */
    private fun handleTlsTcpMediaReady(signal: SignalMessage) {
        val payload = signal.payload ?: return
        val incomingToken = payload.torSessionToken ?: return
        val incomingKeyBase64 = payload.torSessionKeyBase64 ?: return
        val incomingEpoch = payload.keyEpoch ?: return

        // Lowest-token-wins: if we already hold the same or a lower token, keep ours and do not
        // adopt — the other side will do the same with our token, converging both ends on the winner.
        val currentToken = tlsTcpSessionToken
        Log.i(TAG, "[tier5][epoch] received proposal callId=$callId peerSessionId=$incomingToken peerEpoch=$incomingEpoch localSessionId=$currentToken localEpoch=$tlsTcpKeyEpoch")
        // UUID strings compare lexicographically. An equal token also returns here, so a repeated
        // proposal for the session we already hold is ignored.
        if (currentToken != null && currentToken <= incomingToken) {
            return
        }
        val replacedToken = currentToken
        tlsTcpSessionToken = incomingToken
        tlsTcpSessionKey = CallMediaCrypto.keyFromBase64(incomingKeyBase64)
        tlsTcpKeyEpoch = incomingEpoch
        if (replacedToken != null && replacedToken != incomingToken) {
            // The proposal we were waiting on lost to this lower-token offer; fail its pending ack.
            pendingTlsTcpEpochAcks[replacedToken]?.takeIf { it.isActive }?.complete(false)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Outside a guest race, drop the WebRTC engine; any running TLS/TCP engine is always
            // replaced by the adopted session.
            if (!guestCallRaceActive) {
                audioCallEngine?.close()
                audioCallEngine = null
                manualStreamTierActive = true
            }
            tlsTcpAudioEngine?.stop()
            tlsTcpAudioEngine = null

            // Checked after the engines are stopped, so a detached fragment still releases them
            // but sends no ack.
            if (!isAdded) return@launch
            val remoteId = getRemoteUserId() ?: return@launch
            if (!confirmTlsTcpEpochWithPeer(remoteId, incomingToken, incomingEpoch)) {
                Log.w(TAG, "[tier5][epoch] peer did not confirm (adopted-proposal path) callId=$callId sessionId=$incomingToken epoch=$incomingEpoch")
                return@launch
            }
            // Checked after the wait because another transport may have won the guest race during
            // the up-to-120 s confirmation.
            if (guestCallRaceActive && guestCallRaceWinner != null) {
                Log.i(TAG, "[guest-race] $guestCallRaceWinner already won callId=$callId - not starting TIER5")
                return@launch
            }
            // Decoded from the incoming payload rather than read from tlsTcpSessionKey, which a
            // later lower-token proposal may already have replaced.
            val sessionKey = CallMediaCrypto.keyFromBase64(incomingKeyBase64)
            if (startTlsTcpAudioEngine(incomingToken, sessionKey, incomingEpoch)) {
                reportProtocolLabelShared("TIER5 • TLS/TCP")
                if (guestCallRaceActive) {
                    if (guestCallRaceWinner == null) {
                        guestCallRaceWinner = "tls_tcp"
                        Log.i(TAG, "[guest-race] TIER5 connected first callId=$callId - stopping WebRTC/HTTP Polling attempts")
                        audioCallEngine?.close()
                        audioCallEngine = null
                        httpPollingAudioEngine?.stop()
                        httpPollingAudioEngine = null
                    } else {
                        // Another transport claimed the race while this engine was starting, so
                        // the engine that was just started is stopped again.
                        tlsTcpAudioEngine?.stop()
                        tlsTcpAudioEngine = null
                    }
                }
            }
        }
    }
}
