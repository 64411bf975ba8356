package com.dravelix.app.ui.call

import android.util.Log
import android.widget.Toast

internal fun VideoCallScreenFragment.showOfferError(error: String) {
    // Cleared first, so the flag resets even when the fragment is detached.
    offerStarted = false
    Log.e("VideoCallScreenFragment", "Offer creation failed: $error")
    if (isAdded) {
        Toast.makeText(requireContext(), "Offer error: $error", Toast.LENGTH_SHORT).show()
    }
}
