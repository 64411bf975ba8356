/*
 * Switches a guest call to TLS/TCP; with no winner yet it claims the race, sets the label and
 * stops HTTP polling.
 */
package com.dravelix.app.ui.call

internal suspend fun CallScreenFragment.verifyGuestTlsTcp() {
    val ok = performTlsTcpSwitch()
    if (!ok) return
    if (guestCallRaceWinner == null) {
        guestCallRaceWinner = "tls_tcp"
        reportProtocolLabelShared("TIER5 \u2022 TLS/TCP")
        httpPollingAudioEngine?.stop()
        httpPollingAudioEngine = null
    } else {
        tlsTcpAudioEngine?.stop()
        tlsTcpAudioEngine = null
    }
}
