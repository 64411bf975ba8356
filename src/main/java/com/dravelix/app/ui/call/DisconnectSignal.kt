/*
 * Beeps on the voice-call stream about every three seconds until the coroutine scope is cancelled.
 */
package com.dravelix.app.ui.call

import android.media.AudioManager
import android.media.ToneGenerator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Disconnect signal played repeatedly while the scope is active.
internal suspend fun CoroutineScope.playDisconnectSignal() {
    while (isActive) {
        try {
            val tg = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
            try {
                // Keeps the generator alive so the 150 ms tone finishes before release.
                delay(200L)
            } finally {
                tg.release()
            }
        } catch (e: Throwable) { /* ignore */ }
        // 200 ms plus 2,800 ms gives one beep roughly every 3 s.
        delay(2_800L)
    }
}
