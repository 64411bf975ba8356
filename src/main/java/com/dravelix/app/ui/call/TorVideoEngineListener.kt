/*
 * Takes video engine callbacks: connection is ignored, disconnection is only logged, and quality
 * changes update an on-screen label on the main thread.
 */
package com.dravelix.app.ui.call

import android.util.Log

import com.dravelix.app.domain.tor.TorVideoListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import androidx.lifecycle.lifecycleScope

class TorVideoEngineListener(private val fragment: VideoCallScreenFragment) : TorVideoListener {
    override fun onConnected() = Unit

    override fun onDisconnected(reason: String) {
        Log.d("VideoCallScreenFragment", "TorVideoEngine disconnected: $reason")
    }

    override fun onQualityChanged(fps: Int, bitrateBps: Int, paused: Boolean) {
        (fragment.viewLifecycleOwnerLiveData.value ?: return).lifecycleScope.launch(Dispatchers.Main) {
            if (!fragment.isAdded || fragment._binding == null) return@launch
            val text = when {
                // Paused takes priority, so no fps is shown then; unpaused at 5 fps reads "Low
                // bandwidth video: 5 fps".
                paused -> "Video paused (low bandwidth)"
                else -> "Low bandwidth video: $fps fps"
            }
            fragment.binding.torVideoQualityText.text = text
        }
    }
}
