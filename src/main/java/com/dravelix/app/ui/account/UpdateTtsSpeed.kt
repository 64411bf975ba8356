/*
 * Posts the given speed string to the TTS speed endpoint, discarding both the response and any
 * failure.
 */
package com.dravelix.app.ui.account

import com.dravelix.app.network.TtsSpeedRequest

private suspend fun updateTtsSpeed(fragment: AccountSettingsFragment, speed: String) {
    runCatching {
        fragment.api.setTtsSpeed(TtsSpeedRequest(speed))
    }
}
