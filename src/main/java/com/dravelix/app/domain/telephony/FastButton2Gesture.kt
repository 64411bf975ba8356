package com.dravelix.app.domain.telephony

/**
 * Button 2 of the two-button voice set. A press-hold press-talks (down starts,
 * up releases); two quick taps (no hold) within the tap window start continuous
 * voice; a press while continuous stops it, and the release that follows that
 * stopping press is swallowed.
 */
class FastButton2Gesture(
    private val isContinuous: () -> Boolean,
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit,
    private val onStartContinuous: () -> Unit,
    private val onStopContinuous: () -> Unit,
) {
    private val taps = ArrayDeque<Long>()
    private var downAt = 0L
    private var swallowUp = false

    fun down() {
        if (isContinuous()) {
            onStopContinuous()
            // This press made no onPress call, so its release must not call onRelease.
            swallowUp = true
            taps.clear()
            return
        }
        downAt = System.currentTimeMillis()
        onPress()
    }

    fun up() {
        if (swallowUp) {
            swallowUp = false
            return
        }
        onRelease()
        val now = System.currentTimeMillis()
        // A press held longer than 350 ms is press-talk and resets any tap run.
        if (now - downAt > QUICK_TAP_MS) {
            taps.clear() // a hold is press-talk, never a tap
            return
        }
        taps.addLast(now)
        // Taps older than 700 ms are dropped, so only two quick releases within 700 ms count as a
        // double tap.
        while (taps.isNotEmpty() && now - taps.first() > TRIPLE_TAP_WINDOW_MS) taps.removeFirst()
        if (taps.size >= 2) {
            // Cleared so a later double tap needs two fresh taps.
            taps.clear()
            onStartContinuous()
        }
    }

    companion object {
        private const val QUICK_TAP_MS = 350L
        private const val TRIPLE_TAP_WINDOW_MS = 700L
    }
}
