package com.dravelix.app.ui.call

import com.dravelix.app.domain.tor.TorController
import com.dravelix.app.transport.ConnectionTransportManager

/**
 * Result of TorController.ensureStarted, bounded by the transport's bootstrap timeout.
 */
internal suspend fun VideoCallScreenFragment.awaitTorReady(): Boolean {
    return TorController.ensureStarted(
        requireContext().applicationContext,
        ConnectionTransportManager.torBootstrapTimeoutMs()
    )
}
