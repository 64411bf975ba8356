package com.dravelix.app.ui.call

import android.media.ToneGenerator
import kotlinx.coroutines.delay

private suspend fun releaseTorConnectedChimeAfterDelay(toneGen: ToneGenerator) {
    delay(250)
    // Release errors are swallowed; the chime has had 250 ms to play.
    runCatching { toneGen.release() }
}
