/*
 * Implementers receive connect, disconnect-with-reason and per-direction audio-level callbacks.
 */
package com.dravelix.app.domain.tor

/** Lifecycle and audio level events from the Tor audio engine. */
interface TorAudioListener {
    fun onConnected()
    fun onDisconnected(reason: String)

    fun onAudioLevel(direction: String, level: Double)
}
