package com.dravelix.app.ui.call

import android.widget.Toast

fun CallScreenFragment.showOfferError(error: String) {
            offerStarted = false
            // offerStarted resets even when detached; requireContext would throw without isAdded.
            if (isAdded) {
                Toast.makeText(requireContext(), "Offer error: $error", Toast.LENGTH_SHORT).show()
            }
        }
