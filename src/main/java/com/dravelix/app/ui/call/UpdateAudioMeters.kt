/*
 * Sizes the microphone and incoming level bars from two levels, and does nothing once the view
 * binding is gone.
 */
package com.dravelix.app.ui.call

internal fun VideoCallScreenFragment.updateAudioMeters(localLevel: Double, remoteLevel: Double) {
    val bindingRef = _binding ?: return
    setMeterWidth(bindingRef.videoMicLevelBar, localLevel)
    setMeterWidth(bindingRef.videoIncomingLevelBar, remoteLevel)
}
