/*
 * Reports a failed offer by clearing offerStarted and showing a short toast with the error, for
 * both call fragments.
 */
package com.dravelix.app.ui.call

import android.widget.Toast
import android.util.Log

fun CallScreenFragment.showOfferError(error: String) {
            // Cleared before the attachment check, so the flag resets even when no toast can be
            // shown.
            offerStarted = false
            // requireContext throws when the fragment is detached, hence this guard.
            if (isAdded) {
                Toast.makeText(requireContext(), "Offer error: $error", Toast.LENGTH_SHORT).show()
            }
        }

internal fun VideoCallScreenFragment.showOfferError(error: String) {
    offerStarted = false
    // Unlike the audio variant, this one also logs the failure.
    Log.e("VideoCallScreenFragment", "Offer creation failed: $error")
    if (isAdded) {
        Toast.makeText(requireContext(), "Offer error: $error", Toast.LENGTH_SHORT).show()
    }
}
