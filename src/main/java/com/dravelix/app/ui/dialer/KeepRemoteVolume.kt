package com.dravelix.app.ui.dialer

import kotlinx.coroutines.delay

/** Re-applies the remote volume once a second for as long as translated audio is on. */
internal suspend fun PstnCallScreenFragment.keepRemoteVolume() {
    while (pstnAudioOn) {
        // With no provider nothing is set; the loop still waits and exits within a second of audio
        // turning off.
        provider?.setRemoteVolume(0.2)
        delay(1_000L)
    }
}
