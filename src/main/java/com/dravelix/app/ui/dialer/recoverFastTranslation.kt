package com.dravelix.app.ui.dialer

import android.util.Log
import android.widget.Button
import com.dravelix.app.domain.PstnTranslationAudioEngine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Bounded auto-recovery: up to 20 attempts to restart fast translation, waiting
 * 1s after the first failure and doubling the wait up to 8s. Stops early once the
 * call has ended, the view is gone or fast translation was switched off.
 */
internal suspend fun recoverFastTranslation(
    fragment: PstnCallScreenFragment,
    reason: String,
    recovering: Ref.BooleanRef,
    ensureEngine: (String) -> PstnTranslationAudioEngine?,
    fastBusy: Ref.BooleanRef,
    button: Button,
    button1: Button,
    repaint: () -> Unit,
) {
    var delayMs = 1_000L
    try {
        for (attempt in 1..20) {
            // Checked before every attempt, so an ended call, a destroyed view or a switch-off
            // during the wait stops the retries.
            if (fragment.terminalReached || fragment._binding == null || !fragment.fastTranslationOn) return
            fragment.fl("recovering ($reason), attempt $attempt ${fragment.fastState()}")
            fragment.fastStarted = false
            if (ensureStarted(fragment, ensureEngine, fastBusy, button, button1, repaint)) {
                Log.w("PstnFast", "recovered")
                return
            }
            delay(delayMs)
            // Waits 1, 2, 4, then 8 s per failure; 20 failures wait about 143 s in all.
            delayMs = minOf(delayMs * 2, 8_000L)
        }
    } finally {
        // Runs on every exit, including cancellation, so the recovering flag never stays set.
        recovering.element = false
    }
}
