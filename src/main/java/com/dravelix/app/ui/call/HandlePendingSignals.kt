package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalMessage

/**
 * Handled one at a time in list order; an exception skips the rest.
 */
private suspend fun CallScreenFragment.handlePendingSignals(signals: List<SignalMessage>) {
        signals.forEach { handleSignal(it) }
    }
