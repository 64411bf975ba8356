/*
 * Passes each queued signal to handleSignal in list order, finishing one before the next.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalMessage

internal suspend fun CallScreenFragment.handlePendingSignals(pending: List<SignalMessage>) {
    pending.forEach { handleSignal(it) }
}
