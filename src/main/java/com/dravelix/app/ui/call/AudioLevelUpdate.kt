/*
 * Shows audio levels on the call screen bars, scaled so 0.42 becomes 42.
 */
package com.dravelix.app.ui.call

internal fun CallScreenFragment.updateAudioLevels(localLevel: Double, remoteLevel: Double) {
    if (_binding == null) return
    // The mic bar is left alone while translation audio is active.
    if (!translationAudioActive) {
        setLevelBarProgress(binding.micLevelBar, (localLevel * 100).toInt())
    }
    setLevelBarProgress(binding.incomingLevelBar, (remoteLevel * 100).toInt())
}
