/*
 * Starts fast translation through startInternalFast alone, with no minimum wait or button repaint.
 */
package com.dravelix.app.ui.call

internal suspend fun CallScreenFragment.startFastTranslation() {
    startInternalFast()
}
