/*
 * Ends the call locally once media is lost for good, then tells the server in the background.
 */
package com.dravelix.app.ui.call

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.transport.ConnectionTransportManager
import kotlinx.coroutines.launch

internal fun VideoCallScreenFragment.reportMediaPermanentlyLost() {
    lifecycleScope.launch {
        // Does nothing if the fragment is detached or already terminal.
        if (!isAdded || terminalStateReached) return@launch
        // The Tor warning is shown only when forced Tor media is on.
        if (ConnectionTransportManager.isForceTorMediaEnabled()) {
            Toast.makeText(
                requireContext(),
                "Tor connection failed",
                Toast.LENGTH_LONG
            ).show()
        }
        renderTerminalState("ended")
        // A separate coroutine, so the server request does not delay the local end.
        lifecycleScope.launch {
            endCallOnServer()
        }
    }
}
