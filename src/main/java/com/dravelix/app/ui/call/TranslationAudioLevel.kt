/*
 * Turns a translation audio level into a 0–100 value and shows it on the mic or translation level
 * bar.
 */
package com.dravelix.app.ui.call

internal fun CallScreenFragment.translationAudioLevel(level: Double, direction: String) {
    if (_binding == null) return
    // For example, 0.427 becomes 42, and values below 0 or above 1.0 clamp to 0 or 100.
    val p = (level * 100).toInt().coerceIn(0, 100)
    if (direction == "mic") {
        setLevelBarProgress(binding.micLevelBar, p)
    } else {
        setLevelBarProgress(binding.translationLevelBar, p)
    }
}
