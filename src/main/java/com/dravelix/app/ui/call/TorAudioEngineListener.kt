/*
 * Passes audio engine events to the call screen: connect and disconnect settle the shared deferred
 * and notify the transport manager, and audio levels update the level bars on the main thread.
 */
package com.dravelix.app.ui.call

import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.transport.ConnectionTransportManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TorAudioEngineListener(
    private val fragment: CallScreenFragment,
    private val connectDeferred: CompletableDeferred<Boolean>
) : TorAudioListener {

    override fun onConnected() {
        fragment.mediaEverConnected = true
        // Only the first connect or disconnect settles the deferred; later events still reach the
        // transport manager.
        if (connectDeferred.isActive) connectDeferred.complete(true)
        ConnectionTransportManager.onMediaConnectionStateChanged(
            fragment.callId,
            true
        )
    }

    override fun onDisconnected(reason: String) {
        if (connectDeferred.isActive) connectDeferred.complete(false)
        ConnectionTransportManager.onMediaConnectionStateChanged(
            fragment.callId,
            false
        )
    }

    override fun onAudioLevel(direction: String, level: Double) {
        (fragment.viewLifecycleOwnerLiveData.value ?: return).lifecycleScope.launch(Dispatchers.Main) {
            // The view may have been destroyed before this coroutine runs, so the binding is
            // checked again here.
            if (fragment._binding == null) return@launch
            // Any direction other than mic drives the incoming bar; the level is multiplied by 100
            // and truncated, so 0.427 becomes 42.
            if (direction == "mic") {
                fragment.setLevelBarProgress(fragment.binding.micLevelBar, (level * 100).toInt())
            } else {
                fragment.setLevelBarProgress(fragment.binding.incomingLevelBar, (level * 100).toInt())
            }
        }
    }
}
