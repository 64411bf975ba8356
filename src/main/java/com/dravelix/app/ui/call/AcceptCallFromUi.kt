/*
 * Accepts the call over the API; only a successful response stores the call source and starts
 * audio.
 */
package com.dravelix.app.ui.call

import android.widget.Toast

suspend fun CallScreenFragment.acceptCallFromUi() {
    try {
        val response = api.acceptCall(callId)
        if (response.isSuccessful) {
            callSource = response.body()?.callSource
            renderState(true, "accepted")
            startAcceptedAudioSession(false)
        }
    } catch (_: Exception) {
        Toast.makeText(requireContext(), "Accept call failed", Toast.LENGTH_SHORT).show()
    }
}
