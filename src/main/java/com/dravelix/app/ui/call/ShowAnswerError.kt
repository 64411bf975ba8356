/*
 * Reports answer creation failures to the user on both call screens; the video variant also logs
 * them.
 */
package com.dravelix.app.ui.call

import android.widget.Toast
import android.util.Log

fun CallScreenFragment.showAnswerError(error: String) {
    // requireContext throws when detached, so the toast is shown only while added.
    if (isAdded) {
        Toast.makeText(requireContext(), "Answer error: $error", Toast.LENGTH_SHORT).show()
    }
}

internal fun VideoCallScreenFragment.showAnswerError(error: String) {
    Log.e("VideoCallScreenFragment", "Answer creation failed: $error")
    if (isAdded) {
        Toast.makeText(requireContext(), "Answer error: $error", Toast.LENGTH_SHORT).show()
    }
}
