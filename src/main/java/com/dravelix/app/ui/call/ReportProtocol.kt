/*
 * Shows the call's connection path on screen when the view exists, then reports it to the server
 * either way.
 */
package com.dravelix.app.ui.call

import android.view.View
import com.dravelix.app.network.ProtocolRequest

internal suspend fun VideoCallScreenFragment.reportProtocol(protocol: String) {
    if (isAdded && _binding != null) {
        // Only the exact string RELAY counts as relayed; any other value shows as direct.
        val protocolLabel = if (protocol == "RELAY") "TURN (Metered)" else "Direct (P2P)"
        binding.videoProtocolText.text = toTierDisplayLabel(protocolLabel)
        binding.videoProtocolText.visibility = View.VISIBLE
    }
    try {
        api.reportProtocol(callId, ProtocolRequest(protocol))
    } catch (e: Exception) {
        // Failures to report the protocol are ignored.
    }
}
