/*
 * Shows elapsed time as mm:ss, reposting itself every second until the screen is closed or the
 * start time is reset to 0.
 */
package com.dravelix.app.ui.chat

import android.os.Handler
import android.widget.TextView

import kotlin.jvm.internal.Ref

class TimerTickRunnable(
    private val closed: Ref.BooleanRef,
    private val timerStartedAt: Ref.LongRef,
    private val timerText: TextView,
    private val main: Handler
) : Runnable {
    override fun run() {
        if (closed.element || timerStartedAt.element == 0L) return
        // Example: 125000 ms gives 125 s, which shows as "02:05".
        val sec = (System.currentTimeMillis() - timerStartedAt.element) / 1000
        timerText.text = String.format("%02d:%02d", sec / 60, sec % 60)
        main.postDelayed(this, 1000)
    }
}
