/*
 * Wraps a MediaTransport for a WebRTC audio call. Each method passes its arguments to the
 * transport unchanged, and the lifecycle, SDP, mute and speaker methods also write a debug log
 * line. Results come back through callbacks the transport calls. The only return values are the
 * Booleans from applyIceTier, recreatePeerConnection and isSpeakerphoneEnabled. The engine keeps
 * no state beyond its constructor values, so any required call order comes from the transport.
 */
package com.dravelix.app.domain

import android.content.Context
import android.util.Log

class AudioCallEngine(
    private val context: Context,
    private val transport: MediaTransport,
    private val iceServers: List<IceServerConfig> = DefaultIceServers.stun,
) {
    private val tag = "AudioCallEngine"

    /**
     * Hands the Context to the transport; the log reports how many ICE server configs this engine
     * was built with.
     */
    fun initialize() {
        transport.initialize(context)
        Log.d(tag, "AudioCallEngine initialized with ${iceServers.size} ICE server config(s)")
    }

    /**
     * The offer SDP arrives later through onSuccess; the log line runs as soon as the request is
     * handed off, not when the SDP is ready.
     */
    fun createOffer(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        transport.createOffer(onSuccess, onError)
        Log.d(tag, "WebRTC offer creation started")
    }

    fun createAnswer(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        transport.createAnswer(onSuccess, onError)
        Log.d(tag, "WebRTC answer creation started")
    }

    /**
     * Applies the remote SDP by tagging it with the type string "offer"; only its length is
     * logged, never its text.
     */
    fun handleOffer(sdp: String) {
        transport.handleRemoteDescription(sdp, "offer")
        Log.d(tag, "handleOffer() received SDP offer length=${sdp.length}")
    }

    /**
     * Same as handleOffer, but with the type string "answer".
     */
    fun handleAnswer(sdp: String) {
        transport.handleRemoteDescription(sdp, "answer")
        Log.d(tag, "handleAnswer() received SDP answer length=${sdp.length}")
    }

    /**
     * Logs the full candidate string, and an absent sdpMid or sdpMLineIndex prints as the word
     * null.
     */
    fun addIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int?) {
        transport.addRemoteIceCandidate(candidate, sdpMid, sdpMLineIndex)
        Log.d(tag, "ICE candidate received: candidate=$candidate sdpMid=${sdpMid ?: "null"} sdpMLineIndex=${sdpMLineIndex ?: "null"}")
    }

    /**
     * The callback's three values have the same shape as addIceCandidate's parameters.
     */
    fun setIceCandidateCallback(callback: (String, String?, Int?) -> Unit) {
        transport.setIceCandidateCallback(callback)
    }

    fun setConnectionProtocolCallback(callback: (String) -> Unit) {
        transport.setConnectionProtocolCallback(callback)
    }

    fun setConnectionStateCallback(callback: (Boolean) -> Unit) {
        transport.setConnectionStateCallback(callback)
    }

    fun restartIce(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        transport.restartIce(onSuccess, onError)
    }

    /**
     * Returns the transport's result unchanged; servers and forceRelay are passed through as
     * given.
     */
    fun applyIceTier(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean =
        transport.applyIceTier(servers, forceRelay)

    /**
     * Suspends for as long as the transport's rebuild takes, so unlike applyIceTier it must be
     * called from a coroutine.
     */
    suspend fun recreatePeerConnection(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean =
        transport.recreatePeerConnection(servers, forceRelay)

    fun getNominatedCandidateType(callback: (String?) -> Unit) {
        transport.getNominatedCandidateType(callback)
    }

    fun verifyRemoteReceivingAudio(callback: (Boolean) -> Unit) {
        transport.verifyRemoteReceivingAudio(callback)
    }

    fun setMicGain(gain: Double) {
        transport.setMicGain(gain)
    }

    fun fetchAudioLevels(callback: (micLevel: Double, remoteLevel: Double) -> Unit) {
        transport.fetchAudioLevels(callback)
    }

    fun setAudioGate(open: Boolean) {
        transport.setAudioGate(open)
    }

    fun startAudio() {
        transport.startAudio()
        Log.d(tag, "Audio transport started")
    }

    fun mute() {
        transport.mute()
        Log.d(tag, "Audio muted")
    }

    fun setSpeakerphoneEnabled(enabled: Boolean) {
        transport.setSpeakerphoneEnabled(enabled)
        Log.d(tag, "Speakerphone toggled: $enabled")
    }

    fun isSpeakerphoneEnabled(): Boolean {
        return transport.isSpeakerphoneEnabled()
    }

    fun unmute() {
        transport.unmute()
        Log.d(tag, "Audio unmuted")
    }

    fun setRemoteAudioEnabled(enabled: Boolean) {
        transport.setRemoteAudioEnabled(enabled)
        Log.d(tag, "Remote WebRTC audio enabled=$enabled")
    }

    fun setRemoteVolume(volume: Double) {
        transport.setRemoteVolume(volume)
    }

    /**
     * Forwards close and logs; the engine itself holds nothing else to release.
     */
    fun close() {
        transport.close()
        Log.d(tag, "Audio engine closed")
    }
}
