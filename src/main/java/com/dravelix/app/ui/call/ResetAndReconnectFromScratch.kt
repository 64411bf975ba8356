/*
 * Drops the current transport and restarts the accepted video session with the given ICE servers
 * and relay choice, showing a reconnecting label meanwhile.
 */
package com.dravelix.app.ui.call

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.service.CallForegroundService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun VideoCallScreenFragment.resetAndReconnectFromScratch(
    servers: List<IceServerConfig>,
    forceRelay: Boolean
) {
    lifecycleScope.launch {
        if (!isAdded || terminalStateReached) return@launch
        // The binding may already be gone, so the label is set only while it exists.
        if (_binding != null) {
            binding.videoProtocolText.text = "Reconnecting..."
            binding.videoProtocolText.visibility = View.VISIBLE
        }
        // Cleared in finally, so an early return or exception still resets it.
        resetAndReconnectInFlight = true
        try {
            CallForegroundService.start(requireContext().applicationContext)
            transport?.close()
            transport = null
            // After this pause the state is checked again, since the call may have ended
            // meanwhile.
            delay(400)
            if (!isAdded || terminalStateReached) return@launch
            // Cleared so the restarted session does not count an earlier offer as already sent.
            offerStarted = false
            startAcceptedVideoSession(!isIncoming, servers, forceRelay)
        } finally {
            resetAndReconnectInFlight = false
        }
    }
}
