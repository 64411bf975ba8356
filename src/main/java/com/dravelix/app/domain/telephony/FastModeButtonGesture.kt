package com.dravelix.app.domain.telephony

import android.os.Handler
import android.os.Looper

/**
 * Fast Mode toggle of the two-button voice set. A tap while off turns it on;
 * a single tap while on turns it off after the double-tap window. A double tap
 * starts continuous voice. While continuous, any tap stops it.
 */
class FastModeButtonGesture(
    private val isOn: () -> Boolean,
    private val isContinuous: () -> Boolean,
    private val onTurnOn: () -> Unit,
    private val onTurnOff: () -> Unit,
    private val onStartContinuous: () -> Unit,
    private val onStopContinuous: () -> Unit,
) {
    /**
     * Deferred turn-offs run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var lastTapAt = 0L
    private var pendingOff: Runnable? = null

    fun tap() {
        val now = System.currentTimeMillis()
        if (isContinuous()) { // any tap stops continuous voice
            onStopContinuous()
            // Zero makes the next tap look far from the last one, so it cannot pair into a double
            // tap.
            lastTapAt = 0L
            return
        }
        val second = now - lastTapAt <= DOUBLE_TAP_MS
        // A second tap while on cancels the pending turn-off, so a double tap never switches the
        // mode off.
        pendingOff?.let { main.removeCallbacks(it) }
        pendingOff = null
        if (second) { // double tap -> continuous voice
            lastTapAt = 0L
            onStartContinuous()
            return
        }
        lastTapAt = now
        if (!isOn()) {
            onTurnOn()
            return
        }
        // Deferred past the double-tap window so the second tap of a fast
        // double-tap goes to continuous instead of toggling everything off first.
        pendingOff = Runnable {
            pendingOff = null
            // Continuous voice may have started since this was posted; it then wins over turning
            // off.
            if (!isContinuous()) onTurnOff()
        }.also { main.postDelayed(it, DOUBLE_TAP_MS + 50) }
    }

    /** Drop a pending single-tap-off. */
    fun cancel() {
        // Without this, a tap-off posted earlier still fires up to 650 ms later.
        pendingOff?.let { main.removeCallbacks(it) }
        pendingOff = null
    }

    companion object {
        private const val DOUBLE_TAP_MS = 600L
    }
}
