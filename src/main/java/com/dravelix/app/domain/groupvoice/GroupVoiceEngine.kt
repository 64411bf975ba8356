/*
 * Fixes the group voice audio format and timing: 24 kHz mono 16-bit PCM in 20 ms frames, plus
 * Opus, timeout, reconnect and gain constants.
 */
package com.dravelix.app.domain.groupvoice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.dravelix.app.domain.OpusMediaCodecDecoder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.github.jaredmdobson.OpusApplication
import io.github.jaredmdobson.OpusEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

private const val SAMPLE_RATE = 24_000
private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
private const val CHUNK_MS = 20
/**
 * 24000 × 20 / 1000 = 480 samples.
 */
private const val FRAME_SAMPLES = SAMPLE_RATE * CHUNK_MS / 1000 // 480 mono shorts
/**
 * Two bytes per 16-bit sample, so 480 × 2 = 960 bytes.
 */
private const val CHUNK_BYTES = FRAME_SAMPLES * 2
private const val OPUS_BITRATE = 16_000
private const val MAX_OPUS_PACKET_BYTES = 4000
private const val MAX_PREROLL_FRAMES = 100 // ~2 s at 20 ms/frame

private const val FLOOR_REQUEST_TIMEOUT_MS = 2000L
private const val RECONNECT_DELAY_MS = 6000L
private const val DEFAULT_PLAYBACK_GAIN = 1.0
private const val SIGNAL_TONE_GAIN = 0.35
private const val NOISE_GATE_FLOOR_GAIN = 0.12
private const val END_OF_TRANSMISSION_GAIN = 0.06
private const val ENTRY_CHIME_GAIN = 0.26249999999999996
private const val EXIT_CHIME_GAIN = 0.0875

private const val NOISE_GATE_SPEECH_MULTIPLIER = 3.0
private const val NOISE_FLOOR_RISE_MULTIPLIER = 1.5

/**
 * A circle's simplex voice over one WebSocket to the app's server, `/ws/group-voice?circleId=&token=`.
 * Text messages are JSON objects with a "type". The server sends "joined" {roster, floor}, "member-joined"
 * and "member-left" {userId}, "floor-granted" {userId, via}, "floor-released" {userId}, "floor-denied"
 * {currentSpeakerId} and "upgrade-required" {reason}; the app sends "floor-request" {via} and
 * "floor-release". Binary messages are Opus packets of the floor holder's voice, which the server
 * forwards to the circle's other members.
 */
class GroupVoiceEngine(
    private val baseUrl: String,
    private val token: String,
    private val groupId: String,
    private val myUserId: String?,
    private val listener: GroupVoiceListener,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var running = false
    @Volatile private var upgradeRequired = false
    /** Asked for and not yet answered: the mic's frames wait in the pre-roll meanwhile. */
    @Volatile private var wantsFloor = false
    @Volatile private var holdsFloor = false
    @Volatile private var pausedForCall = false
    @Volatile private var noiseSuppression = true
    @Volatile private var playbackGain = DEFAULT_PLAYBACK_GAIN
    private var floorTimeout: Job? = null
    private var capture: Job? = null
    private val preroll = ArrayDeque<ByteArray>()
    private var noiseFloor = 0.0
    private var track: AudioTrack? = null
    private var decoder: OpusMediaCodecDecoder? = null

    fun connect() {
        if (running) return
        running = true
        open()
    }

    fun disconnect() {
        running = false
        stopTransmit()
        val ws = socket
        socket = null
        runCatching { ws?.close(1000, "left") }
        scope.cancel()
        synchronized(this) {
            track?.let { runCatching { it.stop() }; it.release() }
            track = null
            decoder?.release()
            decoder = null
        }
    }

    /** Asks for the floor; the mic opens at once, and what it hears before the answer is sent on a grant. */
    fun requestFloor(via: String) {
        if (wantsFloor || holdsFloor) return
        val ws = socket
        if (ws == null || pausedForCall) return listener.onFloorRequestFailed("not_connected")
        wantsFloor = true
        startCapture()
        ws.send(message("floor-request", "via" to via))
        floorTimeout = scope.launch {
            delay(FLOOR_REQUEST_TIMEOUT_MS)
            if (wantsFloor) {
                stopTransmit()
                listener.onFloorRequestFailed("timeout")
            }
        }
    }

    fun releaseFloor() {
        val asked = wantsFloor || holdsFloor
        stopTransmit()
        if (asked) socket?.send(message("floor-release"))
    }

    /** The output renderer is made again on the next sound, so it follows a routing change. */
    fun restartPlayback() = synchronized(this) {
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
    }

    fun setNoiseSuppressionEnabled(enabled: Boolean) { noiseSuppression = enabled }

    /** While a call runs, the mic stays closed and the circle's voice is not played. */
    fun setPausedForCall(paused: Boolean) {
        pausedForCall = paused
        if (paused) releaseFloor()
    }

    fun setPlaybackGain(gain: Double) { playbackGain = gain.coerceIn(0.0, 4.0) }

    fun getPlaybackGain(): Double = playbackGain

    private fun open() {
        val url = baseUrl.trimEnd('/').replaceFirst("http", "ws") + "/ws/group-voice?circleId=$groupId&token=$token"
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = listener.onConnectionStateChanged(true)
            override fun onMessage(webSocket: WebSocket, text: String) = handle(JsonParser.parseString(text).asJsonObject)
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = play(bytes.toByteArray())
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                lost(webSocket, reason.ifBlank { "closed ($code)" })
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                lost(webSocket, "connection failed: ${t.javaClass.simpleName}")
        })
    }

    private fun handle(msg: JsonObject) {
        val userId = msg.get("userId")?.takeUnless { it.isJsonNull }?.asString
        when (msg.get("type")?.asString) {
            "joined" -> listener.onJoined(msg.getAsJsonArray("roster").map { it.asString }, floorOf(msg.get("floor")))
            "member-joined" -> { tone(ENTRY_CHIME_GAIN, 880.0); listener.onMemberJoined(userId ?: return) }
            "member-left" -> { tone(EXIT_CHIME_GAIN, 440.0); listener.onMemberLeft(userId ?: return) }
            "floor-granted" -> {
                val floor = floorOf(msg) ?: return
                if (floor.userId == myUserId) {
                    floorTimeout?.cancel()
                    if (!wantsFloor) return run { socket?.send(message("floor-release")) }
                    synchronized(preroll) {
                        wantsFloor = false
                        holdsFloor = true
                        while (preroll.isNotEmpty()) socket?.send(preroll.removeFirst().toByteString())
                    }
                } else {
                    tone(SIGNAL_TONE_GAIN, 1200.0)
                }
                listener.onFloorGranted(floor)
            }
            "floor-released" -> {
                if (userId == myUserId) { if (holdsFloor) stopTransmit() } else tone(END_OF_TRANSMISSION_GAIN, 600.0)
                listener.onFloorReleased(userId)
            }
            "floor-denied" -> {
                floorTimeout?.cancel()
                stopTransmit()
                listener.onFloorRequestDenied(msg.get("currentSpeakerId")?.takeUnless { it.isJsonNull }?.asString)
            }
            "upgrade-required" -> {
                upgradeRequired = true
                listener.onUpgradeRequired(msg.get("reason")?.asString ?: "group_voice_limit")
            }
        }
    }

    private fun floorOf(element: JsonElement?): GroupVoiceFloor? {
        val floor = element?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        return GroupVoiceFloor(floor.get("userId")?.asString ?: return null, floor.get("via")?.asString ?: "ptt")
    }

    private fun message(type: String, vararg fields: Pair<String, String>): String =
        JsonObject().apply { addProperty("type", type); fields.forEach { (k, v) -> addProperty(k, v) } }.toString()

    /**
     * A connection that ended without a local disconnect comes back after the reconnect delay; one
     * the server ended for an upgrade, already reported, does not.
     */
    private fun lost(webSocket: WebSocket, reason: String) {
        if (webSocket !== socket) return
        socket = null
        stopTransmit()
        listener.onConnectionStateChanged(false)
        if (upgradeRequired) return
        listener.onDisconnected(reason)
        if (running) scope.launch {
            delay(RECONNECT_DELAY_MS)
            if (running && socket == null) open()
        }
    }

    private fun stopTransmit() {
        floorTimeout?.cancel()
        wantsFloor = false
        holdsFloor = false
        capture?.cancel()
        capture = null
        synchronized(preroll) { preroll.clear() }
    }

    private fun startCapture() {
        capture = scope.launch {
            val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING)
            val rec = runCatching {
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, CHANNEL_IN, ENCODING, maxOf(min, CHUNK_BYTES * 4))
            }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
            if (rec == null) {
                stopTransmit()
                return@launch listener.onFloorRequestFailed("microphone")
            }
            val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).also { it.setBitrate(OPUS_BITRATE) }
            try {
                rec.startRecording()
                val pcm = ByteArray(CHUNK_BYTES)
                var filled = 0
                while (isActive) {
                    val read = rec.read(pcm, filled, pcm.size - filled)
                    if (read < 0) { delay(CHUNK_MS.toLong()); continue }
                    filled += read
                    if (filled < pcm.size) continue
                    filled = 0
                    val level = rms(pcm)
                    listener.onMicLevel(level / 32768.0)
                    if (noiseSuppression) gate(pcm, level)
                    listener.onLocalAudioChunk(pcm.copyOf())
                    val samples = ShortArray(FRAME_SAMPLES) { i -> sample(pcm, i).toShort() }
                    val out = ByteArray(MAX_OPUS_PACKET_BYTES)
                    val size = runCatching { encoder.encode(samples, 0, FRAME_SAMPLES, out, 0, out.size) }.getOrNull() ?: continue
                    synchronized(preroll) {
                        if (holdsFloor) socket?.send(out.toByteString(0, size))
                        else if (wantsFloor) {
                            preroll.addLast(out.copyOf(size))
                            if (preroll.size > MAX_PREROLL_FRAMES) preroll.removeFirst()
                        }
                    }
                }
            } finally {
                runCatching { rec.stop() }
                rec.release()
            }
        }
    }

    /**
     * Frames not louder than the noise floor times the speech multiplier are turned down. The floor
     * drops to any quieter frame and rises at most by its rise multiplier per frame of noise.
     */
    private fun gate(pcm: ByteArray, level: Double) {
        if (noiseFloor > 0.0 && level > noiseFloor * NOISE_GATE_SPEECH_MULTIPLIER) return
        noiseFloor = if (noiseFloor == 0.0 || level < noiseFloor) level else minOf(level, noiseFloor * NOISE_FLOOR_RISE_MULTIPLIER)
        scale(pcm, NOISE_GATE_FLOOR_GAIN)
    }

    private fun play(opus: ByteArray) {
        if (pausedForCall || !running) return
        val pcm = synchronized(this) {
            val codec = decoder ?: OpusMediaCodecDecoder(SAMPLE_RATE, 1).also { decoder = it }
            runCatching { codec.decode(opus) }.getOrNull()
        } ?: return
        scale(pcm, playbackGain)
        runCatching { listener.onIncomingAudio(pcm) }
        write(pcm)
    }

    /** A short sine beep at [gain] of full scale, for floor changes and members coming and going. */
    private fun tone(gain: Double, hz: Double) {
        if (pausedForCall || !running) return
        val samples = SAMPLE_RATE / 10
        val pcm = ByteArray(samples * 2)
        for (i in 0 until samples) put(pcm, i, (sin(2 * PI * hz * i / SAMPLE_RATE) * gain * Short.MAX_VALUE).toInt())
        write(pcm)
    }

    private fun write(pcm: ByteArray) = synchronized(this) {
        val out = track ?: runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(CHANNEL_OUT).setEncoding(ENCODING).build())
                .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, ENCODING), CHUNK_BYTES * 8))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build().also { it.play(); track = it }
        }.getOrNull() ?: return@synchronized
        runCatching { out.write(pcm, 0, pcm.size) }
    }

    private fun sample(pcm: ByteArray, i: Int): Int = (pcm[i * 2 + 1].toInt() shl 8) or (pcm[i * 2].toInt() and 0xFF)

    private fun put(pcm: ByteArray, i: Int, value: Int) {
        val v = value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        pcm[i * 2] = (v and 0xFF).toByte()
        pcm[i * 2 + 1] = (v shr 8).toByte()
    }

    private fun rms(pcm: ByteArray): Double {
        var sum = 0.0
        for (i in 0 until pcm.size / 2) sample(pcm, i).toDouble().let { sum += it * it }
        return sqrt(sum / (pcm.size / 2))
    }

    private fun scale(pcm: ByteArray, gain: Double) {
        if (gain == 1.0) return
        for (i in 0 until pcm.size / 2) put(pcm, i, (sample(pcm, i).toShort() * gain).toInt())
    }
}
