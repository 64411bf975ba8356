/*
 * Holds the accept tone generator for 300 ms, then releases it, even if cancelled.
 */
package com.dravelix.app.ui.call

import android.media.ToneGenerator
import kotlinx.coroutines.delay

internal suspend fun releaseAcceptedToneAfterDelay(toneGenerator: ToneGenerator) {
    try {
        delay(300)
    } finally {
        toneGenerator.release()
    }
}
