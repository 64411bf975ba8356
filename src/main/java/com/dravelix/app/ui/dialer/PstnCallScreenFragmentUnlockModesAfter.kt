/*
 * Suspends for the caller's wait, then clears modesLocked and repaints the mode toggles while a
 * view binding exists.
 */
package com.dravelix.app.ui.dialer

import android.content.res.ColorStateList
import kotlinx.coroutines.delay

/** Unlocks the mode toggles after [wait] milliseconds. */
internal suspend fun unlockModesAfter(
    wait: Long,
    fragment: PstnCallScreenFragment,
    activeGreen: ColorStateList,
    lowBalanceGray: ColorStateList,
) {
    with(fragment) {
        // Cancellation here leaves modesLocked unchanged.
        delay(wait)
        modesLocked = false
        if (_binding != null) refreshModeToggles(activeGreen, lowBalanceGray)
    }
}
