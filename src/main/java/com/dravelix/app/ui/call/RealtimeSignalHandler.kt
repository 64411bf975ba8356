/*
 * Forwards a signal message to the fragment, and ignores it after the fragment is detached or the
 * call has ended.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalMessage

internal suspend fun CallScreenFragment.processRealtimeSignal(signal: SignalMessage) {
    if (!isAdded || terminalStateReached) return
    handleSignal(signal)
}
