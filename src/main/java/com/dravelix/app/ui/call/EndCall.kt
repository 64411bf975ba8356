package com.dravelix.app.ui.call

import android.widget.Toast

internal suspend fun CallScreenFragment.endCall() {
    try {
        api.endCall(callId).also { response ->
            if (response.isSuccessful) {
                renderTerminalState("ended")
            } else {
                Toast.makeText(requireContext(), "End call failed", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (error: Exception) {
        Toast.makeText(requireContext(), "End call failed", Toast.LENGTH_SHORT).show()
    }
}
