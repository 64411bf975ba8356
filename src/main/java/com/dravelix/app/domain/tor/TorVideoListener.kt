/*
 * Callbacks for connection changes and for each new encoder quality target, including whether
 * video is paused.
 */
package com.dravelix.app.domain.tor

/** Quality and lifecycle events surfaced to a combined-call UI, mirroring [TorAudioListener]'s shape. */
interface TorVideoListener {
    fun onConnected()
    fun onDisconnected(reason: String)

    /** [fps]/[bitrateBps] are the current encoder target; [paused] reports whether video is paused. */
    fun onQualityChanged(fps: Int, bitrateBps: Int, paused: Boolean)
}
