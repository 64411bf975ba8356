/*
 * Adapts the route coordinator's media-controller calls onto the hosting call fragment by reading
 * its current transport, peer id and view lifecycle on each call. When no transport or peer is
 * present, each method reports failure through false, null or the error callback instead of
 * throwing. The Tor switch is the one multi-step path: it stores a new key, token and epoch on the
 * fragment and announces them, then tears down the old transport and waits for Tor. It then
 * confirms the epoch with the peer, and only after that starts the audio and video engines.
 */
package com.dravelix.app.ui.call

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.domain.MediaTransport
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.network.SignalPayload
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.MediaRouteCoordinator
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implementation of MediaRouteCoordinator.CallMediaController.
 * Bridges the coordinator to the fragment's transport operations.
 */
class CallMediaControllerImpl(
    private val fragment: VideoCallScreenFragment
) : MediaRouteCoordinator.CallMediaController {

    override fun restartIce(onSuccess: (String?) -> Unit, onError: (String) -> Unit) {
        val transport = fragment.transport
        // A missing transport is reported through onError rather than thrown, so the caller always
        // receives exactly one callback.
        if (transport == null) {
            onError("no active transport")
            return
        }
        transport.restartIce(onSuccess, onError)
    }

    override suspend fun pingServer(): Boolean {
        return try {
            // A probe running past 3000 ms makes withTimeoutOrNull return null, which the elvis
            // turns into false; any other exception thrown by the probe also maps to false, while
            // cancellation of the caller is passed on.
            withTimeoutOrNull(3000L) {
                fragment.pingServer()
            } ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    override fun applyIceTier(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean {
        // With no transport there is nothing to reconfigure, so the tier is reported as not
        // applied.
        val transport = fragment.transport ?: return false
        return transport.applyIceTier(servers, forceRelay)
    }

    override suspend fun recreatePeerConnection(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean {
        val transport = fragment.transport ?: return false
        return transport.recreatePeerConnection(servers, forceRelay)
    }

    override fun getNominatedCandidateType(callback: (String?) -> Unit) {
        val transport = fragment.transport
        if (transport == null) {
            callback(null)
            return
        }
        transport.getNominatedCandidateType(callback)
    }

    override suspend fun sendRenegotiationOffer(sdp: String) {
        // Without a known peer the offer is dropped and the method returns normally, so the caller
        // cannot tell it was not sent.
        val peerId = fragment.peerId ?: return
        fragment.sendSignal(
            "OFFER",
            peerId,
            SignalPayload(sdp = sdp, type = "offer")
        )
    }

    override fun resetAndReconnectFromScratch(servers: List<IceServerConfig>, forceRelay: Boolean) {
        // Reading viewLifecycleOwner requires the fragment to have a view, and the launched task
        // is cancelled when that view is destroyed.
        fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.resetAndReconnectFromScratch(servers, forceRelay) }
    }

    override fun reportMediaPermanentlyLost() {
        // The report task is forced onto the main dispatcher, so the calling thread does not
        // matter.
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { fragment.reportMediaPermanentlyLost() }
    }

    override fun reportProtocolLabel(label: String) {
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { fragment.reportProtocolLabel(label) }
    }

    override suspend fun switchToTorTransport(): Boolean {
        // Returns before any fragment state changes when there is no peer to announce to.
        val peerId = fragment.peerId ?: return false

        // Per-switch fresh key, session token and epoch, announced to the peer.
        fragment.torKeyEpoch += 1
        val localEpoch = fragment.torKeyEpoch
        val key = CallMediaCrypto.generateKey()
        val token = UUID.randomUUID().toString()
        fragment.torSessionToken = token
        fragment.torSessionKey = key
        Log.i("VideoCallScreenFragment", "[epoch] proposing callId=${fragment.callId} sessionId=$token epoch=$localEpoch fingerprint=${CallMediaCrypto.fingerprint(key)} reason=switch-to-tor")

        val payload = SignalPayload(
            torSessionToken = token,
            torSessionKeyBase64 = CallMediaCrypto.keyToBase64(key),
            keyEpoch = localEpoch,
        )
        // The proposal is announced before local teardown, while the fragment's stored token, key
        // and epoch already describe it.
        fragment.sendSignal("TOR_MEDIA_READY", peerId, payload)

        // Close the old transport and hide the WebRTC video views.
        val oldTransport = fragment.transport
        // After this, every other method of this controller sees no transport and fails soft until
        // a new transport is set.
        oldTransport?.close()
        fragment.transport = null
        // The switch suspends and may outlive the view, so UI changes run only while the fragment
        // is added and its binding exists.
        if (fragment.isAdded && fragment._binding != null) {
            fragment.setSelfViewVisible(false)
            fragment.binding.remoteVideoRenderer.visibility = View.GONE
        }

        // Allows the bootstrap timeout plus 10 s of slack; both a timeout (null) and false abort,
        // with the old transport already closed.
        val torReady = withTimeoutOrNull(ConnectionTransportManager.torBootstrapTimeoutMs() + 10_000L) {
            fragment.awaitTorReady()
        }
        if (torReady != true) return false
        // Spin up on the ack-confirmed key. If the peer fails to confirm, abort.
        val confirmedToken = fragment.torSessionToken ?: token
        val confirmedKey = fragment.torSessionKey ?: key
        // Unlike token and key, the epoch has no fallback, so it can exceed localEpoch if another
        // switch incremented it meanwhile.
        val confirmedEpoch = fragment.torKeyEpoch
        val confirmed = fragment.confirmEpochWithPeer(
            peerId,
            confirmedToken,
            confirmedEpoch
        )
        if (!confirmed) {
            Log.w("VideoCallScreenFragment", "[epoch] peer did not confirm callId=${fragment.callId} sessionId=$confirmedToken epoch=$confirmedEpoch - aborting Tor switch")
            return false
        }
        // The switch fails if audio does not start; video starts afterwards, and its outcome does
        // not change the returned true.
        if (!fragment.startTorAudioEngine(confirmedToken, confirmedKey, confirmedEpoch)) return false
        fragment.startTorVideoEngine(confirmedToken, confirmedKey, confirmedEpoch)
        return true
    }

    override suspend fun switchToHttpPollingTransport(): Boolean {
        // Not supported by this controller.
        return false
    }

    override suspend fun switchToTlsTcpTransport(): Boolean {
        // Not supported by this controller.
        return false
    }

    override fun onSessionInterrupted() {
        // Mirrors onSessionRecovered, which undoes both steps in the same order.
        fragment.persistInterruptedCallSession()
        fragment.startDisconnectSignal()
    }

    override fun onSessionRecovered() {
        fragment.clearInterruptedCallSession()
        fragment.stopDisconnectSignal()
    }
}
