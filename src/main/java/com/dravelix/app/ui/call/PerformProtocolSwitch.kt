package com.dravelix.app.ui.call

import android.util.Log
import android.widget.Toast
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.MediaTierId
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CallScreenFragment.performProtocolSwitchCoroutine(tier: MediaTierId, asOfferer: Boolean) {
    val timeout = if (tier == MediaTierId.TIER4_TOR) {
        ConnectionTransportManager.torBootstrapTimeoutMs() + 60000L
    } else {
        45000L
    }
    val switched = try {
        withTimeoutOrNull(timeout) {
            ConnectionTransportManager.forceMediaTier(tier, asOfferer)
        } ?: run {
            Log.w(
                "CallScreenFragment",
                "[manual-switch] timed out after ${timeout}ms callId=$callId tier=${tier.name}",
            )
            false
        }
    } catch (error: Exception) {
        Log.w(
            "CallScreenFragment",
            "[manual-switch] failed callId=$callId tier=${tier.name}: ${error.javaClass.simpleName}",
        )
        false
    }
    if (!switched) {
        // The switch did not take effect, so the manual tier is no longer active.
        manualStreamTierActive = false
    }
    protocolSwitchInProgress = false
    Log.i(
        "CallScreenFragment",
        "[manual-switch] finished tier=${tier.name} ok=$switched callId=$callId",
    )
    if (isAdded) {
        showProtocolSwitchLoader(false)
        // Only a failed switch is reported to the user.
        if (!switched) {
            Toast.makeText(
                requireContext(),
                "Could not switch to ${tier.name}",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
