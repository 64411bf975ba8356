/*
 * Suspends ten seconds, then clears the fragment's modesLocked flag and repaints the mode toggles
 * with the two colors.
 */
package com.dravelix.app.ui.dialer

import android.content.res.ColorStateList
import kotlinx.coroutines.delay

/** Unlocks the mode toggles after 10 seconds. */
internal suspend fun lockModes(
    fragment: PstnCallScreenFragment,
    activeGreen: ColorStateList,
    lowBalanceGray: ColorStateList,
) {
    with(fragment) {
        delay(10_000)
        modesLocked = false
        // Skips repainting once the view is gone.
        if (_binding != null) {
            refreshModeToggles(activeGreen, lowBalanceGray)
        }
    }
}
