package com.dravelix.app.ui.call

import android.widget.Toast

internal suspend fun CallScreenFragment.declineCall() {
    try {
        api.declineCall(callId).also { response ->
            if (response.isSuccessful) {
                renderTerminalState("declined")
            } else {
                Toast.makeText(requireContext(), "Decline call failed", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (error: Exception) {
        Toast.makeText(requireContext(), "Decline call failed", Toast.LENGTH_SHORT).show()
    }
}
