package com.dravelix.app.ui.call

import android.widget.Toast

fun CallScreenFragment.showAnswerError(error: String) {
    // requireContext throws once detached, so errors arriving after that are dropped.
    if (isAdded) {
        Toast.makeText(requireContext(), "Answer error: $error", Toast.LENGTH_SHORT).show()
    }
}
