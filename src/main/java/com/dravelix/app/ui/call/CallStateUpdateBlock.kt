/*
 * Applies a call session's state to the fragment, unless it is detached or already terminal.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.CallSession

internal class CallStateUpdateBlock(
    private val fragment: VideoCallScreenFragment,
    private val call: CallSession
) {
    fun run() {
        if (!fragment.isAdded || fragment.terminalStateReached) return
        fragment.applyCallState(call)
    }
}
