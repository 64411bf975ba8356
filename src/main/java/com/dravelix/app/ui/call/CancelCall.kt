package com.dravelix.app.ui.call

import android.widget.Toast

internal suspend fun CallScreenFragment.cancelCall() {
    try {
        api.cancelCall(callId).also { response ->
            if (response.isSuccessful) {
                renderTerminalState("cancelled")
            } else {
                Toast.makeText(requireContext(), "Cancel call failed", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (error: Exception) {
        Toast.makeText(requireContext(), "Cancel call failed", Toast.LENGTH_SHORT).show()
    }
}
