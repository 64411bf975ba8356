package com.dravelix.app.ui.chat

import android.widget.CompoundButton
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.dravelix.app.network.TextSharing

internal suspend fun ChatFragment.saveTextSharingSetting(
    button: CompoundButton,
    shouldShare: Boolean
) {
    // A thrown call becomes null and is handled like an unsuccessful response.
    val response = runCatching {
        api.saveTextSharing(peerId, TextSharing(shouldShare))
    }.getOrNull()
    if (response?.isSuccessful != true && isAdded) {
        // Detach first so flipping the switch back doesn't fire its listener again, then attach
        // it anew so later toggles are saved.
        button.setOnCheckedChangeListener(null)
        button.isChecked = !shouldShare
        button.setOnCheckedChangeListener { buttonView, isChecked ->
            viewLifecycleOwner.lifecycleScope.launch { saveTextSharingSetting(buttonView, isChecked) }
        }
        Toast.makeText(requireContext(), "Could not save the setting", Toast.LENGTH_SHORT).show()
    }
}
