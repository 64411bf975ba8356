/*
 * Supplies a controller for a call that runs only over Tor, so every ICE entry point is inert:
 * tier and peer-connection requests return false, reset and renegotiation are empty, and
 * restartIce only logs a warning without calling either callback. Reachability is judged by a
 * server-time request, and transport switches, protocol labels and permanent media loss are handed
 * to the fragment.
 */
package com.dravelix.app.ui.call

import android.util.Log
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.transport.MediaRouteCoordinator
import kotlinx.coroutines.withTimeoutOrNull

/**
 * [MediaRouteCoordinator.CallMediaController] for a call restricted to Tor.
 * It has no peer connection of its own: the ICE operations are stubs, while reports and
 * transport switches are delegated to [fragment].
 */
class ForceTorMediaController(
    private val fragment: CallScreenFragment
) : MediaRouteCoordinator.CallMediaController {
    override fun applyIceTier(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean = false
    override fun restartIce(onSuccess: (candidateType: String?) -> Unit, onError: (reason: String) -> Unit) {
        Log.w("CallScreenFragment", "restartIce called on Tor-only controller - unreachable")
    }
    override suspend fun pingServer(): Boolean {
        return try {
            // Returns false on an unsuccessful response, on any exception, or after 3000 ms with
            // no reply.
            withTimeoutOrNull(3000) { fragment.api.getServerTime().isSuccessful } ?: false
        } catch (e: Exception) { false }
    }
    override suspend fun recreatePeerConnection(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean = false
    override fun resetAndReconnectFromScratch(servers: List<IceServerConfig>, forceRelay: Boolean) {}
    override fun getNominatedCandidateType(callback: (candidateType: String?) -> Unit) = callback(null)
    override fun reportProtocolLabel(label: String) = fragment.reportProtocolLabelShared(label)
    /**
     * Both session callbacks forward to the interface defaults, so this controller keeps no state
     * of its own across interruption or recovery.
     */
    override fun onSessionInterrupted() = super.onSessionInterrupted()
    override fun onSessionRecovered() = super.onSessionRecovered()
    override fun reportMediaPermanentlyLost() = fragment.reportMediaPermanentlyLostShared()
    override suspend fun sendRenegotiationOffer(sdp: String) {}
    override suspend fun switchToTorTransport() = fragment.performTorSwitch()
    override suspend fun switchToHttpPollingTransport() = fragment.performHttpPollingSwitch()
    override suspend fun switchToTlsTcpTransport() = fragment.performTlsTcpSwitch()
}
