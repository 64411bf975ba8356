/*
 * The audio side shared by the Tor and TLS/TCP engines: 24 kHz mono capture in 20 ms frames, Opus
 * encoding, end-to-end encryption and AudioFrameProtocol framing out; the reverse in, with playback.
 * The subclass owns the relay connection and calls connected(), frameReceived() and aliveReceived().
 */
package com.dravelix.app.domain.tor

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import com.dravelix.app.domain.OpusMediaCodecDecoder
import io.github.jaredmdobson.OpusApplication
import io.github.jaredmdobson.OpusEncoder
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class RelayAudioEngine(
    protected val callId: String,
    private val sessionKey: ByteArray,
    private val keyEpoch: Int,
    private val listener: TorAudioListener,
    private val timing: Timing,
) {
    /** Gains, heartbeat and watchdog windows of one engine. */
    class Timing(
        val micGain: Double,
        val playbackGain: Double,
        val heartbeatMs: Long,
        val watchdogCheckMs: Long,
        val watchdogGraceMs: Long,
        val watchdogTimeoutMs: Long,
    )

    protected val tag: String = javaClass.simpleName
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile protected var running = false
    @Volatile private var relayReady = false
    @Volatile private var lastInboundMs = 0L
    @Volatile private var micGain = timing.micGain
    @Volatile private var preMuteGain = timing.micGain
    @Volatile private var playbackGain = timing.playbackGain
    private var sequence = 0L
    private val startedAt = System.currentTimeMillis()
    @Volatile private var recorder: AudioRecord? = null
    private var track: AudioTrack? = null
    private var decoder: OpusMediaCodecDecoder? = null

    /** Receives a copy of every captured mic frame before the mic gain is applied. */
    @Volatile var pcmTap: ((ByteArray) -> Unit)? = null

    protected abstract fun connect()
    protected abstract fun sendFrame(frame: ByteArray)
    protected abstract fun sendAlive()
    protected abstract fun disconnect()

    fun start() {
        if (running) return
        running = true
        Log.i(tag, "[epoch] starting callId=$callId epoch=$keyEpoch fingerprint=${CallMediaCrypto.fingerprint(sessionKey)}")
        connect()
    }

    /** Unlike a lost connection, a local stop does not report onDisconnected. */
    fun stop() {
        if (!running) return
        running = false
        teardown()
    }

    fun setMicGain(gain: Double) { micGain = gain.coerceIn(0.0, 20.0) }
    fun setPlaybackGain(gain: Double) { playbackGain = gain.coerceIn(0.0, 10.0) }

    fun mute() {
        if (micGain > 0.0) preMuteGain = micGain
        micGain = 0.0
    }

    fun unmute() { micGain = if (preMuteGain > 0.0) preMuteGain else timing.micGain }

    /** The relay has both sides: audio starts once, with the heartbeat and the watchdog. */
    protected fun connected() {
        if (relayReady || !running) return
        relayReady = true
        lastInboundMs = System.currentTimeMillis()
        listener.onConnected()
        decoder = OpusMediaCodecDecoder(RATE, 1)
        startPlayback()
        scope.launch { capture() }
        scope.launch {
            while (isActive && running) { sendAlive(); delay(timing.heartbeatMs) }
        }
        scope.launch {
            delay(timing.watchdogGraceMs)
            while (isActive && running) {
                val silentMs = System.currentTimeMillis() - lastInboundMs
                if (silentMs > timing.watchdogTimeoutMs) { lost("watchdog: peer inactive for ${silentMs}ms"); return@launch }
                delay(timing.watchdogCheckMs)
            }
        }
    }

    protected fun aliveReceived() { lastInboundMs = System.currentTimeMillis() }

    /** One framed packet from the peer: frames of another key epoch are dropped. */
    protected fun frameReceived(bytes: ByteArray) {
        val frame = AudioFrameProtocol.decodeOne(bytes) ?: return
        if (frame.keyEpoch != keyEpoch) return
        val opus = runCatching { CallMediaCrypto.decrypt(sessionKey, frame.payload) }.getOrNull() ?: return
        val pcm = runCatching { decoder?.decode(opus) }.getOrNull() ?: return
        lastInboundMs = System.currentTimeMillis()
        if (playbackGain != 1.0) applyGain(pcm, playbackGain)
        runCatching { track?.write(pcm, 0, pcm.size) }
        listener.onAudioLevel("incoming", level(pcm))
    }

    /** The connection ended without a local stop. */
    protected fun lost(reason: String) {
        if (!running) return
        running = false
        teardown()
        listener.onDisconnected(reason)
    }

    private suspend fun capture() {
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME_BYTES * 4))
        }.getOrNull()
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release(); lost("microphone open failed"); return
        }
        recorder = rec
        if (!running) { recorder = null; rec.release(); return }
        rec.startRecording()
        val encoder = OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).also { it.setBitrate(OPUS_BITRATE) }
        val buffer = ByteArray(FRAME_BYTES)
        var filled = 0
        while (scope.isActive && running) {
            val read = rec.read(buffer, filled, buffer.size - filled)
            if (read < 0) { delay(20); continue }
            filled += read
            if (filled < buffer.size) continue
            filled = 0
            if (micGain <= 0.0) { listener.onAudioLevel("mic", 0.0); continue }
            listener.onAudioLevel("mic", level(buffer))
            pcmTap?.invoke(buffer.copyOf())
            applyGain(buffer, micGain * captureGain(level(buffer) * 32768.0, micGain))
            val samples = ShortArray(FRAME_BYTES / 2) { i -> ((buffer[i * 2 + 1].toInt() shl 8) or (buffer[i * 2].toInt() and 0xFF)).toShort() }
            val out = ByteArray(4000)
            val size = runCatching { encoder.encode(samples, 0, samples.size, out, 0, out.size) }.getOrNull() ?: continue
            val payload = CallMediaCrypto.encrypt(sessionKey, out.copyOf(size))
            sendFrame(AudioFrameProtocol.encode(sequence++, System.currentTimeMillis() - startedAt, keyEpoch, payload))
        }
    }

    /** An extra multiplier on the mic gain for a captured frame of this RMS; none by default. */
    protected open fun captureGain(rms: Double, micGain: Double): Double = 1.0

    private fun startPlayback() {
        val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        track = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(min, FRAME_BYTES * 8))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build().also { it.play() }
        }.getOrNull()
    }

    private fun teardown() {
        disconnect()
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
        decoder?.release()
        decoder = null
        scope.cancel()
    }

    private fun level(pcm: ByteArray): Double {
        var sum = 0.0
        for (i in 0 until pcm.size / 2) {
            val s = ((pcm[i * 2 + 1].toInt() shl 8) or (pcm[i * 2].toInt() and 0xFF)).toShort().toDouble()
            sum += s * s
        }
        return if (pcm.size >= 2) (sqrt(sum / (pcm.size / 2)) / 32768.0).coerceIn(0.0, 1.0) else 0.0
    }

    private fun applyGain(pcm: ByteArray, gain: Double) {
        if (gain == 1.0) return
        for (i in 0 until pcm.size / 2) {
            val s = ((pcm[i * 2 + 1].toInt() shl 8) or (pcm[i * 2].toInt() and 0xFF)).toShort()
            val v = (s * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            pcm[i * 2] = (v and 0xFF).toByte(); pcm[i * 2 + 1] = (v shr 8).toByte()
        }
    }

    private companion object {
        const val RATE = 24_000
        const val FRAME_BYTES = 960
        const val OPUS_BITRATE = 16_000
    }
}
