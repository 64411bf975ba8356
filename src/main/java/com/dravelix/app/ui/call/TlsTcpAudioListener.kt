/*
 * Relays audio engine callbacks to the call screen: connection events settle the connect deferred
 * and notify the transport manager, while level reports move the mic or incoming bar on the main
 * thread.
 */
package com.dravelix.app.ui.call

import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.transport.ConnectionTransportManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TlsTcpAudioListener(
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
            // The view may be gone by the time this runs, so the binding is checked again here.
            if (fragment._binding == null) return@launch
            // Any direction other than mic drives the incoming bar; the level is scaled and
            // truncated, so 0.427 becomes 42.
            if (direction == "mic") {
                fragment.setLevelBarProgress(fragment.binding.micLevelBar, (level * 100).toInt())
            } else {
                fragment.setLevelBarProgress(fragment.binding.incomingLevelBar, (level * 100).toInt())
            }
        }
    }
}
