/*
 * Waits 250 ms for the chime, then releases its tone generator.
 */
package com.dravelix.app.ui.call

import android.media.ToneGenerator
import kotlinx.coroutines.delay

private suspend fun releaseTorConnectedChimeAfterDelay(toneGen: ToneGenerator) {
    try {
        delay(250)
    } finally {
        // Release failures are ignored.
        runCatching { toneGen.release() }
    }
}
