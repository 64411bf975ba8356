/*
 * Gives the call route coordinator a controller that never touches WebRTC: applyIceTier and
 * recreatePeerConnection report false, reset and renegotiation do nothing, and the nominated
 * candidate is reported as null. Only pingServer does work of its own, probing the server-time
 * endpoint, while protocol labels, permanent media loss and every transport switch go to the
 * fragment's shared handlers.
 */
package com.dravelix.app.ui.call

import android.util.Log
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.transport.MediaRouteCoordinator
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [MediaRouteCoordinator.CallMediaController] for a call restricted to the TLS/TCP transport.
 * It has no peer connection of its own: the ICE operations are stubs, while reports and
 * transport switches are delegated to [fragment].
 */
class ForceTlsTcpMediaController(
    private val fragment: CallScreenFragment
) : MediaRouteCoordinator.CallMediaController {
    override fun applyIceTier(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean = false
    override fun restartIce(onSuccess: (candidateType: String?) -> Unit, onError: (reason: String) -> Unit) {
        Log.w("CallScreenFragment", "restartIce called on TIER5-TLS/TCP-only controller - unreachable")
    }
    override suspend fun pingServer(): Boolean {
        return try {
            // Unreachable covers three cases: a failed response, any thrown exception, and no
            // answer within 3000 ms, where withTimeoutOrNull returns null and the elvis turns it
            // into false.
            withTimeoutOrNull(3000) { fragment.api.getServerTime().isSuccessful } ?: false
        } catch (e: Exception) { false }
    }
    override suspend fun recreatePeerConnection(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean = false
    override fun resetAndReconnectFromScratch(servers: List<IceServerConfig>, forceRelay: Boolean) {}
    /**
     * The callback runs at once on the caller's thread, with null because there is no candidate
     * pair to report.
     */
    override fun getNominatedCandidateType(callback: (candidateType: String?) -> Unit) = callback(null)
    override fun reportProtocolLabel(label: String) = fragment.reportProtocolLabelShared(label)
    override fun onSessionInterrupted() = super.onSessionInterrupted()
    override fun onSessionRecovered() = super.onSessionRecovered()
    override fun reportMediaPermanentlyLost() = fragment.reportMediaPermanentlyLostShared()
    override suspend fun sendRenegotiationOffer(sdp: String) {}
    override suspend fun switchToTorTransport() = fragment.performTorSwitch()
    override suspend fun switchToHttpPollingTransport() = fragment.performHttpPollingSwitch()
    override suspend fun switchToTlsTcpTransport() = fragment.performTlsTcpSwitch()
}
