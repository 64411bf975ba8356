/*
 * Switches a guest call to HTTP polling; the first transport to verify wins the race and stops the
 * other engine.
 */
package com.dravelix.app.ui.call

// Mirror image for the HTTP Polling race.
internal suspend fun CallScreenFragment.verifyGuestHttpPolling() {
    val ok = performHttpPollingSwitch()
    if (!ok) return
    if (guestCallRaceWinner == null) {
        guestCallRaceWinner = "http_polling"
        reportProtocolLabelShared("TIER3 \u2022 HTTP POLLING")
        tlsTcpAudioEngine?.stop()
        tlsTcpAudioEngine = null
    } else {
        // A winner is already set, so this engine is stopped.
        httpPollingAudioEngine?.stop()
        httpPollingAudioEngine = null
    }
}
