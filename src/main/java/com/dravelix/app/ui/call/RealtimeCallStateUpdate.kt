/*
 * Applies a call session to the fragment unless it is detached or the call has already reached a
 * terminal state.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.CallSession

internal suspend fun CallScreenFragment.updateRealtimeCallState(call: CallSession) {
    if (!isAdded || terminalStateReached) return
    applyCallState(call)
}
