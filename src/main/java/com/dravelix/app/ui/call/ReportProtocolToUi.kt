/*
 * Shows the call's protocol on screen while the view exists, then reports it through api.
 */
package com.dravelix.app.ui.call

import android.view.View
import com.dravelix.app.network.ProtocolRequest

internal suspend fun CallScreenFragment.reportProtocolToUi(protocol: String) {
    if (isAdded && _binding != null) {
        // Only "RELAY" maps to the TURN label; any other value shows as Direct (P2P).
        binding.callProtocolText.text = toTierDisplayLabel(
            if (protocol == "RELAY") "TURN (Metered)" else "Direct (P2P)"
        )
        binding.callProtocolText.visibility = View.VISIBLE
    }
    // Any exception from the report is swallowed, so the caller never sees a failed report.
    try {
        api.reportProtocol(callId, ProtocolRequest(protocol))
    } catch (e: Exception) {
    }
}
