/*
 * Passes one signal to the fragment's handler, dropping it once detached or terminal.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalMessage

internal class SignalHandlingBlock(
    private val fragment: VideoCallScreenFragment,
    private val signal: SignalMessage
) {
    suspend fun run() {
        if (!fragment.isAdded || fragment.terminalStateReached) return
        fragment.handleSignal(signal)
    }
}
