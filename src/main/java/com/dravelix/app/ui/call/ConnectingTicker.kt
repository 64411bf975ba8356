package com.dravelix.app.ui.call

import android.media.AudioManager
import android.media.ToneGenerator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Connecting ticker: plays a short tone roughly every 2s while the scope is active.
internal suspend fun CoroutineScope.playConnectingTicker() {
    // Loop: tone, then delay 1.7s, tied to the coroutine scope.
    while (isActive) {
        // Each beep gets a fresh generator, and any failure is swallowed so the ticker keeps
        // going.
        try {
            val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 60)
            try {
                // Lighter 1-beep
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
                // Waits past the 120 ms tone before releasing.
                delay(150L)
            } finally {
                tg.release()
            }
        } catch (e: Throwable) { /* ignore */ }
        // One cycle is about 150 + 1700 = 1850 ms.
        delay(1_700L)
    }
}
