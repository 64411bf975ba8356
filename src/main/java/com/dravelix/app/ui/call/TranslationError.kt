/*
 * Shows a translation audio error as a short toast; the isAdded check keeps requireContext from
 * throwing when the fragment is detached.
 */
package com.dravelix.app.ui.call

import android.widget.Toast

internal fun CallScreenFragment.translationError(message: String) {
    if (isAdded) {
        Toast.makeText(requireContext(), "Translation audio error: $message", Toast.LENGTH_SHORT).show()
    }
}
