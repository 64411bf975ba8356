/*
 * Shows a protocol label, mapped through toTierDisplayLabel, in the call screen's protocol text on
 * the main thread.
 */
package com.dravelix.app.ui.call

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal fun VideoCallScreenFragment.reportProtocolLabel(label: String) {
    lifecycleScope.launch {
        // Skipped once the fragment is detached or its views are destroyed.
        if (!isAdded || _binding == null) return@launch
        val translatedLabel = toTierDisplayLabel(label)
        binding.videoProtocolText.text = translatedLabel
        binding.videoProtocolText.visibility = View.VISIBLE
    }
}
