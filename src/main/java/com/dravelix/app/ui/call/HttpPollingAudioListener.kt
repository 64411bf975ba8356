/*
 * Turns audio-listener callbacks into call-screen state. Connect and disconnect resolve the
 * pending connect result with true or false and report the media state to the transport manager,
 * while level callbacks are drawn on the main thread.
 */
package com.dravelix.app.ui.call

import androidx.lifecycle.lifecycleScope

import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.transport.ConnectionTransportManager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class HttpPollingAudioListener(
    private val fragment: CallScreenFragment,
    private val connectDeferred: CompletableDeferred<Boolean>
) : TorAudioListener {
        override fun onConnected() {
                fragment.mediaEverConnected = true
                // Only the first connect or disconnect resolves the deferred, and later events
                // change nothing there.
                if (connectDeferred.isActive) connectDeferred.complete(true)
                // Media-level connection established
                ConnectionTransportManager.onMediaConnectionStateChanged(fragment.callId, true)
        }
        override fun onDisconnected(reason: String) {
                if (connectDeferred.isActive) connectDeferred.complete(false)
                // Media-level connection lost
                ConnectionTransportManager.onMediaConnectionStateChanged(fragment.callId, false)
        }
        override fun onAudioLevel(direction: String, level: Double) {
            (fragment.viewLifecycleOwnerLiveData.value ?: return).lifecycleScope.launch(Dispatchers.Main) {
                    // The view may be destroyed before this runs.
                    if (fragment._binding == null) return@launch
                    // Any direction other than "mic" goes to the incoming bar.
                    if (direction == "mic") {
                            fragment.setLevelBarProgress(fragment.binding.micLevelBar, (level * 100).toInt())
                    } else {
                            fragment.setLevelBarProgress(fragment.binding.incomingLevelBar, (level * 100).toInt())
                    }
            }
    }
}
