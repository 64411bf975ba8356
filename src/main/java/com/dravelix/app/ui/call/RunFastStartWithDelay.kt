package com.dravelix.app.ui.call

import kotlinx.coroutines.delay

internal suspend fun CallScreenFragment.runFastStartWithDelay() {
    val begin = System.currentTimeMillis()
    startInternalFast()
    val elapsed = System.currentTimeMillis() - begin
    // Keep the starting state visible for at least 1200 ms.
    val waitMs = (1200 - elapsed).coerceAtLeast(0)
    // A 300 ms start waits 900 ms more; a 1500 ms start waits none.
    if (waitMs > 0L) delay(waitMs)
    fastStarting = false
    paintFastButtons()
}
