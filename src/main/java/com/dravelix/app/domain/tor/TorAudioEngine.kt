/*
 * Holds private tuning for a Tor audio engine. It uses the same 24 kHz, 20 ms, 16-bit mono PCM and
 * 16 kbps Opus framing as the TLS path, with longer watchdog windows, higher default gains and
 * automatic gain control settings.
 */
package com.dravelix.app.domain.tor

import android.media.AudioFormat
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

private const val SAMPLE_RATE = 24000
private const val FRAME_SAMPLES = 480  // 20 ms @ 24 kHz
private const val CHUNK_MS = 20
private const val CHUNK_BYTES = FRAME_SAMPLES * 2  // 16-bit mono

private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

private const val OPUS_BITRATE = 16_000

private const val TOR_ALIVE_MARKER = "TOR_ALIVE"
private const val HEARTBEAT_INTERVAL_MS = 4_000L
private const val WATCHDOG_CHECK_INTERVAL_MS = 3_000L

private const val WATCHDOG_GRACE_MS = 12_000L
/**
 * The grace of 12 s and timeout of 15 s are longer than the TLS engine's 8 s and 12 s.
 */
private const val WATCHDOG_TIMEOUT_MS = 15_000L

private const val DEFAULT_MIC_GAIN = 12.75
private const val DEFAULT_PLAYBACK_GAIN = 4.5

// Automatic gain control tuning.
private const val AUTO_GAIN_ENABLED_DEFAULT = true
/**
 * 16384 is half of the 32767 peak of a signed 16-bit sample.
 */
private const val AGC_TARGET_RMS = 16384.0       // ~half-scale for a 16-bit signal
private const val AGC_SILENCE_RMS_FLOOR = 150.0  // below this, treat the frame as silence
private const val AGC_MAX_MULTIPLIER = 2.0       // hard ceiling so quiet speech isn't blasted
private const val AGC_MIN_MULTIPLIER = 0.4       // floor, so a sudden loud burst isn't over-cut
private const val AGC_ATTACK = 0.25              // how fast the multiplier rises toward target
private const val AGC_RELEASE = 0.03             // how fast it falls back when signal gets louder

/**
 * End-to-end encrypted call audio over the relay's WebSocket (`/ws/media-relay-audio`), reached
 * through the Tor SOCKS proxy. The relay answers RELAY_READY once both sides are in; frames are
 * binary messages and the liveness marker a text message.
 */
class TorAudioEngine(
    private val webSocketBaseUrl: String,
    private val handshakeQuery: String,
    sessionKey: ByteArray,
    keyEpoch: Int,
    callId: String,
    listener: TorAudioListener,
) : RelayAudioEngine(
    callId, sessionKey, keyEpoch, listener,
    Timing(DEFAULT_MIC_GAIN, DEFAULT_PLAYBACK_GAIN, HEARTBEAT_INTERVAL_MS, WATCHDOG_CHECK_INTERVAL_MS, WATCHDOG_GRACE_MS, WATCHDOG_TIMEOUT_MS),
) {
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var autoGainEnabled = AUTO_GAIN_ENABLED_DEFAULT
    private var agcMultiplier = 1.0

    fun setAutoGainEnabled(enabled: Boolean) { autoGainEnabled = enabled }

    override fun connect() {
        val socks = TorController.socksAddress() ?: return lost("Tor SOCKS proxy not ready")
        val bareHost = webSocketBaseUrl.substringAfter("://").trimEnd('/')
        val scheme = if (webSocketBaseUrl.startsWith("https")) "wss" else "ws"
        val client = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, socks))
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder().url("$scheme://$bareHost/ws/media-relay-audio?$handshakeQuery").build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text.contains("RELAY_READY")) connected()
                if (text == TOR_ALIVE_MARKER) aliveReceived()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = frameReceived(bytes.toByteArray())

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                lost("audio relay connection failed: ${t.javaClass.simpleName}")

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost("audio relay closed ($code)")
        })
    }

    override fun sendFrame(frame: ByteArray) { webSocket?.send(frame.toByteString()) }

    override fun sendAlive() { webSocket?.send(TOR_ALIVE_MARKER) }

    override fun disconnect() {
        runCatching { webSocket?.close(1000, "tor audio stopped") }
        webSocket = null
    }

    // Moves the multiplier toward half scale: quickly when the voice is too quiet, slowly when loud.
    override fun captureGain(rms: Double, micGain: Double): Double {
        if (!autoGainEnabled) return 1.0
        // Silence (or a muted mic) keeps the multiplier where it is.
        if (rms < AGC_SILENCE_RMS_FLOOR || micGain <= 0.0) return agcMultiplier
        val wanted = (AGC_TARGET_RMS / (rms * micGain)).coerceIn(AGC_MIN_MULTIPLIER, AGC_MAX_MULTIPLIER)
        agcMultiplier += (wanted - agcMultiplier) * if (wanted > agcMultiplier) AGC_ATTACK else AGC_RELEASE
        return agcMultiplier
    }
}
