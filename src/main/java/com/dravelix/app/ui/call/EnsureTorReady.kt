package com.dravelix.app.ui.call

import com.dravelix.app.domain.tor.TorController
import com.dravelix.app.transport.ConnectionTransportManager

/**
 * Starts Tor if needed, waiting up to the bootstrap timeout, and returns
 * whether it is ready.
 */
internal suspend fun CallScreenFragment.ensureTorReady(): Boolean {
    val appContext = requireContext().applicationContext
    return TorController.ensureStarted(
        appContext,
        ConnectionTransportManager.torBootstrapTimeoutMs(),
    )
}
