package com.dravelix.app.ui.dialer

import kotlinx.coroutines.delay

/** Shows the elapsed translation time in mm:ss, updated every second. */
internal suspend fun startTranslationTimer(fragment: PstnCallScreenFragment) {
    with(fragment) {
        // Runs until the coroutine is cancelled, with or without a view.
        while (true) {
            // Recomputed from the start time each tick; 3725 s shows 62:05, since minutes aren't
            // wrapped into hours.
            val elapsed = (System.currentTimeMillis() - translationTimerStartedAtMs) / 1000
            if (_binding != null) {
                // Language direction, shown only when both languages are known.
                val prefix = if (ownLanguageName != null && peerLanguageName != null) {
                    "This phone: $ownLanguageName  →  Other party: $peerLanguageName\n"
                } else ""
                binding.pstnTranslationTimerText.text =
                    prefix + String.format("Translation: %02d:%02d", elapsed / 60, elapsed % 60)
            }
            delay(1000)
        }
    }
}
