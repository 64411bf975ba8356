/*
 * Declares the contract for a call's media connection. Session descriptions come from createOffer,
 * createAnswer and restartIce through success or error callbacks. Remote descriptions and ICE
 * candidates are fed in, while local candidates, connection state and protocol come back through
 * registered callbacks. Other members switch audio and video, route output, pick ICE servers or
 * rebuild the peer connection. The only bodies given here are the no-op defaults and the
 * disconnect beep, which every implementation inherits unless it overrides them.
 */
package com.dravelix.app.domain

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import com.dravelix.app.util.WebRtcTextureViewRenderer
import kotlinx.coroutines.delay

/** Pluggable media transport. */
interface MediaTransport {
    fun initialize(context: Context)

    fun createOffer(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    )

    fun createAnswer(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    )

    fun handleRemoteDescription(
        sdp: String,
        type: String,
        onComplete: () -> Unit = {},
    )

    fun addRemoteIceCandidate(
        candidate: String,
        sdpMid: String?,
        sdpMLineIndex: Int?,
    )

    fun restartIce(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
    )

    fun setIceCandidateCallback(callback: (String, String?, Int?) -> Unit)

    fun setConnectionStateCallback(callback: (Boolean) -> Unit)

    /** Reports the protocol of the connection. */
    fun setConnectionProtocolCallback(callback: (String) -> Unit)

    fun setMicGain(gain: Double)

    fun setVideoEnabled(enabled: Boolean)

    fun setRemoteVideoRenderer(renderer: WebRtcTextureViewRenderer?)

    fun startVideo(
        context: Context,
        localRenderer: WebRtcTextureViewRenderer,
    )

    fun startAudio()

    fun stopVideo()

    fun switchCamera(onDone: ((Boolean) -> Unit)? = null)

    fun setSpeakerphoneEnabled(enabled: Boolean)

    fun isSpeakerphoneEnabled(): Boolean

    fun setRemoteAudioEnabled(enabled: Boolean)

    /**
     * The empty default means a transport that does not override it silently ignores gate changes.
     */
    fun setAudioGate(open: Boolean) {}

    // Per-call remote volume. No-op unless the transport overrides it.
    fun setRemoteVolume(volume: Double) {}

    fun unmute()

    fun mute()

    fun fetchAudioLevels(callback: (local: Double, remote: Double) -> Unit)

    fun getNominatedCandidateType(callback: (type: String?) -> Unit)

    fun applyIceTier(
        servers: List<IceServerConfig>,
        forceRelay: Boolean,
    ): Boolean

    fun verifyRemoteReceivingAudio(callback: (hasAudio: Boolean) -> Unit)

    fun close()

    suspend fun recreatePeerConnection(
        servers: List<IceServerConfig>,
        forceRelay: Boolean,
    ): Boolean

    /**
     * The signal that media is lost: a 200 ms beep once a second on the call stream, until the
     * caller cancels it.
     */
    suspend fun runDisconnectSignal() {
        // Volume 80 is on ToneGenerator's 0 to 100 scale, and the voice call stream makes the beep
        // follow in-call volume.
        val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
        try {
            // The loop ends only by cancellation: delay throws CancellationException, which leaves
            // through the finally block.
            while (true) {
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
                delay(1_000)
            }
        } finally {
            // Releasing here frees the native tone resources on cancellation too, so repeated
            // signals do not pile them up.
            tone.release()
        }
    }
}
