package com.dravelix.app.ui.call

import android.media.AudioManager
import android.media.ToneGenerator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class DisconnectSignalBlock {
    // Plays a short beep, then waits before repeating, as long as the scope is active.
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // A failure creating or playing the tone skips only this beep; the loop keeps going.
            runCatching {
                val toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
                try {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                    delay(200L)
                } finally {
                    toneGenerator.release()
                }
            }
            // Each cycle lasts about 3 s: 200 ms for the beep plus 2800 ms of silence.
            delay(2800L)
        }
    }
}
