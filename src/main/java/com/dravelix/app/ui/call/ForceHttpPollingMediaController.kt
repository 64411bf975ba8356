/*
 * Implements the media-controller contract for a call carried only over HTTP polling, where no
 * WebRTC engine exists. Every media hook answers with a fixed failure value, while the server
 * ping, reporting and transport switches are forwarded to the fragment.
 */
package com.dravelix.app.ui.call

import android.util.Log

import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.transport.MediaRouteCoordinator

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Media controller for a call that runs over HTTP polling only: there is no
 * WebRTC engine, so the media hooks do nothing and only the server ping,
 * reporting and transport switches are forwarded to the fragment.
 */
internal class ForceHttpPollingMediaController(
    private val fragment: CallScreenFragment
) : MediaRouteCoordinator.CallMediaController {

    override fun restartIce(onSuccess: (String?) -> Unit, onError: (String) -> Unit) {
        // Only logs; neither onSuccess nor onError is invoked.
        Log.w("CallScreenFragment", "restartIce called on HTTP-Polling-only controller - unreachable")
    }

    override suspend fun switchToTorTransport(): Boolean = fragment.performTorSwitch()

    override suspend fun switchToHttpPollingTransport(): Boolean = fragment.performHttpPollingSwitch()

    override suspend fun switchToTlsTcpTransport(): Boolean = fragment.performTlsTcpSwitch()

    /**
     * False tells the coordinator the peer connection could not be rebuilt; applyIceTier answers
     * the same way.
     */
    override suspend fun recreatePeerConnection(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean = false

    override fun applyIceTier(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean = false

    /**
     * The callback runs synchronously with null, matching the no-engine case of the WebRTC
     * controller.
     */
    override fun getNominatedCandidateType(callback: (String?) -> Unit) = callback(null)

    override suspend fun sendRenegotiationOffer(sdp: String) = Unit

    override fun resetAndReconnectFromScratch(servers: List<IceServerConfig>, forceRelay: Boolean) {
    }

    override suspend fun pingServer(): Boolean {
        // The same 3,000 ms bounded check as the WebRTC controller: a timeout, a failed response
        // or an exception all give false.
        return try {
            withTimeoutOrNull(3_000L) {
                fragment.api.getServerTime().isSuccessful
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    override fun reportMediaPermanentlyLost() {
        fragment.reportMediaPermanentlyLostShared()
    }

    override fun reportProtocolLabel(label: String) {
        fragment.reportProtocolLabelShared(label)
    }
}
