/*
 * Waits the duration plus 50 ms, then stops and releases the track even if the wait is cancelled.
 */
package com.dravelix.app.ui.sharedlist

import android.media.AudioTrack
import kotlinx.coroutines.delay

internal suspend fun playTapClickStop(durationMs: Int, track: AudioTrack) {
    try {
        delay(durationMs + 50L)
    } finally {
        runCatching { track.stop(); track.release() }
    }
}
