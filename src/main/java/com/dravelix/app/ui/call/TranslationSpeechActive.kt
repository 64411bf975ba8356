/*
 * Stores whether translated speech is active in originalDucked, then reapplies the original audio
 * gain.
 */
package com.dravelix.app.ui.call

internal fun CallScreenFragment.translationSpeechActive(active: Boolean) {
    if (_binding == null) return
    originalDucked = active
    applyOriginalGain()
}
