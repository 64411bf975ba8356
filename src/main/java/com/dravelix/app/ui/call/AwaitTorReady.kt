/*
 * Waits for TorController to start, using the application context and the transport manager's Tor
 * bootstrap timeout, and returns its Boolean result.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.domain.tor.TorController
import com.dravelix.app.transport.ConnectionTransportManager

internal suspend fun VideoCallScreenFragment.awaitTorReady(): Boolean {
    return TorController.ensureStarted(
        requireContext().applicationContext,
        ConnectionTransportManager.torBootstrapTimeoutMs()
    )
}
