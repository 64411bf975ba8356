/*
 * Connects audio engine callbacks to a shared connect deferred and the transport manager,
 * reporting each media up or down event for this call.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.transport.ConnectionTransportManager

import kotlinx.coroutines.CompletableDeferred

class VideoTorAudioEngineListener(
    private val connectDeferred: CompletableDeferred<Boolean>,
    private val fragment: VideoCallScreenFragment
) : TorAudioListener {
    override fun onConnected() {
        // The isActive check lets only the first outcome settle the deferred, so a later
        // disconnect leaves a true result unchanged.
        if (connectDeferred.isActive) connectDeferred.complete(true)
        ConnectionTransportManager.onMediaConnectionStateChanged(fragment.callId, true)
    }

    override fun onDisconnected(reason: String) {
        if (connectDeferred.isActive) connectDeferred.complete(false)
        ConnectionTransportManager.onMediaConnectionStateChanged(fragment.callId, false)
    }

    override fun onAudioLevel(direction: String, level: Double) {
        // Audio levels are not displayed.
    }
}
