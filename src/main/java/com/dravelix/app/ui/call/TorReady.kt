/*
 * Asks the Tor controller to ensure it is started, using the application context and the
 * transport's bootstrap timeout.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.domain.tor.TorController
import com.dravelix.app.transport.ConnectionTransportManager

suspend fun CallScreenFragment.torReady(): Boolean = TorController.ensureStarted(
    requireContext().applicationContext,
    ConnectionTransportManager.torBootstrapTimeoutMs()
)
