package com.dravelix.app.ui.dialer

import kotlinx.coroutines.delay

/** Shows the elapsed time of the user's own voice, updated every second. */
internal suspend fun startOutgoingTimer(fragment: PstnCallScreenFragment) {
    with(fragment) {
        // Runs until the coroutine is cancelled.
        while (true) {
            // Elapsed time comes from the clock, so late ticks add no drift; 125 s shows 02:05.
            val elapsed = (System.currentTimeMillis() - outgoingTimerStartedAtMs) / 1000
            if (_binding != null) {
                binding.pstnOutgoingTimerText.text = String.format("My voice: %02d:%02d", elapsed / 60, elapsed % 60)
            }
            delay(1000)
        }
    }
}
