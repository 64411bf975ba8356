/*
 * Adapts a call fragment to MediaRouteCoordinator's media-controller contract. Each media hook
 * reads the fragment's current WebRTC engine when it is called, then either delegates to it or
 * reports failure (false, null, or an error callback) if there is none. Transport switches,
 * interruption handling and reporting are forwarded to fragment methods. The full reconnect runs
 * on the fragment's view lifecycle scope and replaces the engine after a pause, with a fragment
 * flag marking it as in progress.
 */
package com.dravelix.app.ui.call

import android.view.View

import androidx.lifecycle.lifecycleScope

import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.network.SignalPayload
import com.dravelix.app.service.CallForegroundService
import com.dravelix.app.transport.MediaRouteCoordinator

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Media controller for a call owned by [CallScreenFragment]: media hooks go to
 * the fragment's WebRTC engine, transport switches to the fragment's helpers.
 */
internal class CallScreenMediaController(
    private val fragment: CallScreenFragment
) : MediaRouteCoordinator.CallMediaController {

    override suspend fun recreatePeerConnection(
        servers: List<IceServerConfig>,
        forceRelay: Boolean
    ): Boolean {
        // The engine comes from the fragment's switch-specific helper rather than from
        // audioCallEngine directly; a null result means nothing can be rebuilt and is reported as
        // false.
        val engine = fragment.ensureWebRtcEngineForSwitch() ?: return false
        // Cleared before the rebuild and stays cleared even if the engine's recreate then returns
        // false.
        fragment.manualStreamTierActive = false
        return engine.recreatePeerConnection(servers, forceRelay)
    }

    override fun restartIce(onSuccess: (String?) -> Unit, onError: (String) -> Unit) {
        // Read once into a local so the null check and the call use the same instance.
        val engine = fragment.audioCallEngine
        // With no engine, onError fires synchronously and no restart is attempted.
        if (engine == null) {
            onError("no active WebRTC engine")
            return
        }
        engine.restartIce(onSuccess, onError)
    }

    override suspend fun pingServer(): Boolean {
        return try {
            // A request slower than 3,000 ms yields null, which maps to false. A non-successful
            // response is false, and any thrown exception is caught below as false, so callers
            // only see reachable or unreachable.
            withTimeoutOrNull(3_000L) {
                fragment.api.getServerTime().isSuccessful
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    override fun applyIceTier(
        servers: List<IceServerConfig>,
        forceRelay: Boolean
    ): Boolean {
        // Returns false without an engine; otherwise it returns whatever the engine reports for
        // applying this ICE server set.
        val engine = fragment.audioCallEngine ?: return false
        return engine.applyIceTier(servers, forceRelay)
    }

    override fun getNominatedCandidateType(callback: (String?) -> Unit) {
        val engine = fragment.audioCallEngine
        // With no engine the callback receives null immediately.
        if (engine == null) {
            callback(null)
            return
        }
        engine.getNominatedCandidateType(callback)
    }

    override suspend fun sendRenegotiationOffer(sdp: String) {
        // Without a known remote peer there is nobody to renegotiate with.
        val peerUserId = fragment.remoteUserId ?: return
        // Sent as an OFFER signal to the remote user, with the SDP and payload type offer.
        fragment.sendSignal(
            "OFFER",
            peerUserId,
            SignalPayload(
                sdp = sdp,
                type = "offer"
            )
        )
    }

    override fun resetAndReconnectFromScratch(
        servers: List<IceServerConfig>,
        forceRelay: Boolean
    ) {
        // Tears down the current engine and, after a short pause, starts the
        // accepted audio session again with the given ICE servers.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Checked inside the coroutine because it runs later; a detached fragment or an
            // already ended call skips the whole reconnect.
            if (!fragment.isAdded || fragment.terminalStateReached) return@launch
            // The label is updated only while the view binding's backing field is non-null.
            if (fragment._binding != null) {
                fragment.binding.callProtocolText.text = "Reconnecting..."
                fragment.binding.callProtocolText.visibility = View.VISIBLE
            }
            // Set before any teardown; the finally block clears it on every exit, including the
            // early return after the delay and any exception.
            fragment.resetAndReconnectInFlight = true
            try {
                CallForegroundService.start(fragment.requireContext().applicationContext)
                fragment.audioCallEngine?.close()
                fragment.audioCallEngine = null
                // The fragment may be removed or the call may end during this 400 ms suspension,
                // hence the second check below.
                delay(400)
                if (!fragment.isAdded || fragment.terminalStateReached) return@launch
                // Cleared so the restarted session does not treat the old session's offer as
                // already begun; !isIncoming is true for the side that placed the call.
                fragment.offerStarted = false
                fragment.startAcceptedAudioSession(
                    !fragment.isIncoming,
                    servers,
                    forceRelay
                )
            } finally {
                fragment.resetAndReconnectInFlight = false
            }
        }
    }

    override fun onSessionInterrupted() {
        // Persists the session and starts the disconnect signal; onSessionRecovered undoes both in
        // the same order.
        fragment.persistInterruptedCallSession()
        fragment.startDisconnectSignal()
    }

    override fun onSessionRecovered() {
        fragment.clearInterruptedCallSession()
        fragment.stopDisconnectSignal()
    }

    override fun reportMediaPermanentlyLost() {
        fragment.reportMediaPermanentlyLostShared()
    }

    override fun reportProtocolLabel(label: String) {
        fragment.reportProtocolLabelShared(label)
    }

    override suspend fun switchToTorTransport(): Boolean =
        fragment.performTorSwitch()

    override suspend fun switchToHttpPollingTransport(): Boolean =
        fragment.performHttpPollingSwitch()

    override suspend fun switchToTlsTcpTransport(): Boolean =
        fragment.performTlsTcpSwitch()
}
