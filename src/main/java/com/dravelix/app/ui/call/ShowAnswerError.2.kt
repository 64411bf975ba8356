package com.dravelix.app.ui.call

import android.util.Log
import android.widget.Toast

internal fun VideoCallScreenFragment.showAnswerError(error: String) {
    Log.e("VideoCallScreenFragment", "Answer creation failed: $error")
    // The log always runs, but the toast only while the fragment is attached.
    if (isAdded) {
        Toast.makeText(requireContext(), "Answer error: $error", Toast.LENGTH_SHORT).show()
    }
}
