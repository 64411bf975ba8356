/*
 * Holds private tuning constants for a TLS-over-TCP audio engine: 24 kHz mono 16-bit PCM in 20 ms
 * frames, Opus at 16 kbps, mic and playback gains, heartbeat and watchdog timing, reconnect limits
 * and a liveness marker string.
 */
package com.dravelix.app.domain.tlstcp

import android.media.AudioFormat
import android.util.Log
import com.dravelix.app.domain.tor.AudioFrameProtocol
import com.dravelix.app.domain.tor.RelayAudioEngine
import com.dravelix.app.domain.tor.TorAudioListener
import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val SAMPLE_RATE = 24000
private const val FRAME_SAMPLES = 480  // 20 ms @ 24 kHz
private const val CHUNK_MS = 20
/**
 * 480 samples at 2 bytes each gives 960 bytes per frame.
 */
private const val CHUNK_BYTES = FRAME_SAMPLES * 2  // 16-bit mono

private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

private const val OPUS_BITRATE = 16_000

private const val DEFAULT_MIC_GAIN = 1.0
private const val DEFAULT_PLAYBACK_GAIN = 2.0

private const val HEARTBEAT_INTERVAL_MS = 4_000L
private const val WATCHDOG_CHECK_INTERVAL_MS = 3_000L
private const val WATCHDOG_GRACE_MS = 8_000L
private const val WATCHDOG_TIMEOUT_MS = 12_000L

private const val MAX_RECONNECT_ATTEMPTS = 3
private const val RECONNECT_BACKOFF_MS = 1_500L

private const val MAX_OPUS_PACKET_BYTES = 4_000

private const val ALIVE_MARKER = "TIER5_ALIVE"

/** The relay's TLS/TCP media port. */
private const val RELAY_TLS_PORT = 5349

/**
 * End-to-end encrypted call audio over one TLS connection to the relay's host, on its TLS/TCP
 * media port. The first line sent names the session; the relay answers RELAY_READY once both
 * sides are in, then both directions carry AudioFrameProtocol frames. A frame whose payload is the
 * liveness marker is a heartbeat.
 */
class TlsTcpAudioEngine(
    private val relayHost: String,
    private val sessionToken: String,
    callId: String,
    audioKey: ByteArray,
    private val keyEpoch: Int,
    listener: TorAudioListener,
) : RelayAudioEngine(
    callId, audioKey, keyEpoch, listener,
    Timing(DEFAULT_MIC_GAIN, DEFAULT_PLAYBACK_GAIN, HEARTBEAT_INTERVAL_MS, WATCHDOG_CHECK_INTERVAL_MS, WATCHDOG_GRACE_MS, WATCHDOG_TIMEOUT_MS),
) {
    @Volatile private var socket: Socket? = null
    @Volatile private var output: OutputStream? = null

    override fun connect() {
        scope.launch {
            val host = URI(relayHost).host
            // Only the first connection is retried; once the relay was ready a lost one ends the engine.
            repeat(MAX_RECONNECT_ATTEMPTS) { attempt ->
                if (!running) return@launch
                val opened = runCatching {
                    val tls = SSLSocketFactory.getDefault().createSocket(host, RELAY_TLS_PORT).also { socket = it } as SSLSocket
                    tls.startHandshake()
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.session)) {
                        throw SSLPeerUnverifiedException("relay certificate does not match $host")
                    }
                    output = tls.getOutputStream().apply {
                        write("token=$sessionToken&callId=$callId&epoch=$keyEpoch\n".toByteArray())
                        flush()
                    }
                    tls
                }.onFailure { Log.w(tag, "relay connect failed: $it"); runCatching { socket?.close() } }.getOrNull()
                if (opened != null) return@launch read(DataInputStream(opened.getInputStream()))
                if (attempt < MAX_RECONNECT_ATTEMPTS - 1) delay(RECONNECT_BACKOFF_MS)
            }
            lost("TLS relay unreachable")
        }
    }

    private fun read(input: DataInputStream) {
        try {
            val ready = generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
                .map { it.toChar() }.joinToString("")
            if (ready.trim() != "RELAY_READY") return lost("relay refused: $ready")
            connected()
            while (running) {
                val length = input.readInt()
                if (length < 0 || length > MAX_OPUS_PACKET_BYTES) return lost("bad frame length $length")
                val frame = ByteArray(AudioFrameProtocol.HEADER_SIZE + length)
                java.nio.ByteBuffer.wrap(frame).putInt(length)
                input.readFully(frame, 4, frame.size - 4)
                val payload = frame.copyOfRange(AudioFrameProtocol.HEADER_SIZE, frame.size)
                if (payload.contentEquals(ALIVE_MARKER.toByteArray())) aliveReceived() else frameReceived(frame)
            }
        } catch (e: Exception) {
            Log.w(tag, "relay connection lost: $e")
            lost("TLS relay connection lost: ${e.javaClass.simpleName}")
        }
    }

    override fun sendFrame(frame: ByteArray) {
        val out = output ?: return
        runCatching { synchronized(out) { out.write(frame); out.flush() } }
    }

    override fun sendAlive() = sendFrame(AudioFrameProtocol.encode(0, 0, keyEpoch, ALIVE_MARKER.toByteArray()))

    override fun disconnect() {
        runCatching { socket?.close() }
        socket = null
        output = null
    }
}
