/*
 * Runs the audio and control side of one translated phone call over a single WebSocket. start
 * registers a Bluetooth route listener and opens the socket. onOpen builds the playback track.
 * Each binary frame tagged 2 is Opus-decoded, levelled and written to the track, and text frames
 * are parsed as JSON and forwarded to the listener. The microphone uplink is separate:
 * startMicUplink reads 20 ms PCM chunks on an IO coroutine and sends them raw on whichever socket
 * is current. A lost socket tears down playback and reconnects after a second, giving up after six
 * losses within a minute; stop releases everything.
 */
package com.dravelix.app.domain

import android.media.AudioFormat
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.LoudnessEnhancer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlin.math.tanh
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

private const val SAMPLE_RATE = 24_000
private const val CHUNK_MS = 20
private const val CHUNK_BYTES = SAMPLE_RATE * 2 * CHUNK_MS / 1000
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

private const val TARGET_SPEECH_RMS = 4000.0
private const val SPEECH_RMS_FLOOR = 150.0
private const val MIN_AUTO_GAIN = 1.0
private const val MAX_AUTO_GAIN = 12.0
private const val DEFAULT_TRANSLATED_GAIN = 1.8

private const val LOUDNESS_BOOST_MILLIBELS = 1000

private const val PLAYING_HOLD_MS = 600L

private const val AUDIO_TAG_TRANSLATED: Byte = 0x02

// Scales little-endian PCM16 samples by gain, clipping to the 16-bit range.
private fun applyGain(pcm: ByteArray, gain: Double): ByteArray {
    if (gain == 1.0) {
        return pcm
    }
    val output = ByteArray(pcm.size)
    var index = 0
    while (index + 1 < pcm.size) {
        val sample = (((pcm[index + 1].toInt() shl 8) or (pcm[index].toInt() and 0xFF)).toShort() * gain).toInt()
        val clipped = sample.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        output[index] = (clipped and 0xFF).toByte()
        output[index + 1] = ((clipped shr 8) and 0xFF).toByte()
        index += 2
    }
    return output
}

/**
 * WebSocket audio engine for the PSTN call-translation feature. Streams
 * the microphone up, plays the translated audio it receives, and relays
 * subtitle and chat events to the listener.
 */
class PstnTranslationAudioEngine(
    private val webSocketBaseUrl: String,
    private val authToken: String,
    private val pstnCallId: String,
    private val listener: PstnTranslationAudioListener,
    private val path: String = "/ws/pstn-translation-audio",
    private val idParam: String = "pstnCallId",
    /**
     * When true the translated-audio track uses USAGE_VOICE_COMMUNICATION,
     * the same audio session as the call audio; otherwise USAGE_MEDIA.
     */
    private val playOnCallStream: Boolean = false,
) {
    private val tag = "PstnTranslationAudio"

    /**
     * A read timeout of zero turns OkHttp's read timeout off, so long pauses without frames do not
     * fail the socket; the 15 s pings are what detect a dead link and end in onFailure.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private var webSocket: WebSocket? = null
    private var translatedTrack: AudioTrack? = null
    /**
     * Replaced on every connect and released on loss or stop, so each socket gets a decoder
     * carrying no state from the previous one.
     */
    private var translatedDecoder: OpusMediaCodecDecoder? = null

    private var reconnectJob: Job? = null
    /**
     * True from start until stop or until reconnects are given up; every socket callback and the
     * pending reconnect check it, so events arriving after that do nothing.
     */
    @Volatile private var running = false

    /** Speaker state, sent to the server whenever it changes and on every connect. */
    @Volatile
    var speakerOn: Boolean = false
        set(value) {
            field = value
            // The socket is null between a loss and the next connect, so a change made then is not
            // sent; onOpen sends the current value again.
            sendSpeakerState()
        }

    /** Fired true when translated audio starts playing and false shortly
     *  after the last rendered audio has finished. */
    @Volatile var onPlayingChanged: ((Boolean) -> Unit)? = null

    /**
     * When true, translated audio received from the server is played.
     * Toggling builds or tears down the playback track.
     */
    @Volatile
    var audioPlaybackEnabled = false
        set(value) {
            field = value
            // Same monitor as onOpen, so the setter and a newly opened socket cannot both build a
            // track.
            synchronized(this) {
                // Needs running, so enabling before start only records the flag; onOpen or the
                // reconnect job builds the track later.
                if (value && translatedTrack == null && running) {
                    translatedTrack = buildAudioTrack().apply {
                        runCatching { setVolume(trackVolume) }
                        play()
                    }
                } else if (!value) {
                    translatedTrack?.let {
                        try { it.stop() } catch (_: Exception) {}
                        it.release()
                    }
                    translatedTrack = null
                    releaseLoudnessEnhancer()
                }
            }
        }

    /**
     * Set on the first onOpen and not cleared by stop, so it tells the first connect apart from
     * later ones for the lifetime of this object.
     */
    private var connectedBefore = false

    // Translated-leg level: a fixed LoudnessEnhancer preamp plus a
    // software gain (slow speech-level normalisation times
    // [translatedGain]) followed by a tanh soft-clip limiter.
    // Tunables are volatile so they can be changed while playing.
    @Volatile var translatedGain: Double = 1.8
    @Volatile var targetSpeechRms: Double = 4000.0
    // Fixed preamp: +10 dB.
    @Volatile var loudnessBoostMillibels: Int = 1000
    /**
     * Slow average of frame RMS, taken only over frames above 150; zero means no speech yet. It
     * survives reconnects, so levelling resumes at the last speaker's level.
     */
    private var speechRms = 0.0
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Releases any earlier enhancer first, so only one is attached at a time.
     * loudnessBoostMillibels is read only here, so changing it affects the next track built. If
     * the effect cannot be created, the track still plays, levelled by software alone.
     */
    private fun attachLoudnessEnhancer(track: AudioTrack) {
        releaseLoudnessEnhancer()
        loudnessEnhancer = runCatching {
            LoudnessEnhancer(track.audioSessionId).apply {
                setTargetGain(loudnessBoostMillibels)
                setEnabled(true)
            }
        }.onFailure { Log.w(tag, "LoudnessEnhancer unavailable: ${it.message}") }.getOrNull()
    }
    private fun releaseLoudnessEnhancer() {
        runCatching { loudnessEnhancer?.release() }
        loudnessEnhancer = null
    }
    /**
     * Measures the frame's RMS and updates speechRms. Each sample is then scaled by the
     * normalisation gain times translatedGain and passed through a tanh curve capped at ±32000, so
     * no sample leaves the 16-bit range. Example: speechRms 1000 gives 4000/1000 = 4, times 1.8 =
     * 7.2. A sample of 2000 becomes tanh(0.45)·32000 ≈ 13500, and 10000 becomes tanh(2.25)·32000 ≈
     * 31300 instead of 72000. The output has the input's length.
     */
    private fun levelForPlayback(pcm: ByteArray): ByteArray {
        val samples = pcm.size / 2
        if (samples == 0) return pcm
        var sum = 0.0
        for (i in 0 until samples) {
            val s = ((pcm[i * 2 + 1].toInt() shl 8) or (pcm[i * 2].toInt() and 0xFF)).toShort().toDouble()
            sum += s * s
        }
        val rms = sqrt(sum / samples)
        // Silence-skip: never amplify noise floor while the peer is quiet.
        if (rms > 150.0) speechRms = if (speechRms == 0.0) rms else (speechRms * 0.9 + rms * 0.1)
        // Quiet speakers are boosted at most 12x, reached below an average of about 333, and
        // speakers louder than 4000 are never attenuated.
        val slowGain = if (speechRms > 0) (targetSpeechRms / speechRms).coerceIn(1.0, 12.0) else 1.0
        val gain = slowGain * translatedGain
        val limit = 32000.0
        val out = ByteArray(pcm.size)
        // The meter uses the level before the limiter, times the track volume: RMS 1000 at gain
        // 7.2 gives 0.6 before volume. It is invoked on the thread delivering socket messages.
        onPlaybackLevel?.invoke((rms * gain / 12000.0).coerceIn(0.0, 1.0) * trackVolume)
        for (i in 0 until samples) {
            val s = ((pcm[i * 2 + 1].toInt() shl 8) or (pcm[i * 2].toInt() and 0xFF)).toShort().toDouble()
            // Tanh soft-clip: transparent at low levels, a gentler knee
            // than a hard ceiling.
            val v = (tanh((s * gain) / limit) * limit).toInt()
            out[i * 2] = (v and 0xFF).toByte()
            out[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        return out
    }

    // Playing ends 600 ms after the last rendered audio is due to
    // finish, so the state changes once per peer turn, not per packet.
    private val playingHandler = Handler(Looper.getMainLooper())
    /**
     * Read and written only on the main looper; playingUntil is the one value shared with the
     * socket thread.
     */
    private var playing = false
    @Volatile private var playingUntil = 0L
    private val playingEnd = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Holds for 600 ms past the expected end; until then the check re-posts itself for the
            // remaining time, at least 20 ms later.
            val end = playingUntil + 600
            if (now >= end) {
                if (playing) {
                    playing = false
                    onPlayingChanged?.invoke(false)
                }
            } else {
                playingHandler.postDelayed(this, (end - now).coerceAtLeast(20))
            }
        }
    }
    private fun notePlayed(bytes: Int) {
        if (onPlayingChanged == null) return
        // bytes / 48 turns PCM bytes into milliseconds, since 24 kHz 16-bit mono is 48 bytes per
        // ms; a 960-byte frame adds 20 ms. Starting from the later of now and the old end lets
        // packets that arrive faster than real time queue up, while after a gap the count restarts
        // from now.
        playingUntil = maxOf(SystemClock.uptimeMillis(), playingUntil) + bytes / 48
        playingHandler.post {
            if (!playing) {
                playing = true
                onPlayingChanged?.invoke(true)
            }
            // Removing before posting keeps at most one end check pending.
            playingHandler.removeCallbacks(playingEnd)
            playingHandler.post(playingEnd)
        }
    }

    // ---- Mic uplink -----------------------------------------------
    // Captures the microphone with the VOICE_COMMUNICATION source and
    // sends raw 16-bit PCM frames over the translation socket.
    private var micRecord: AudioRecord? = null
    @Volatile private var micUplinkRunning = false
    /** Fires once if the peak amplitude in the first three seconds of
     *  the uplink stays below 3. */
    @Volatile var onMicSilent: (() -> Unit)? = null
    /** Translated-audio playback volume, clamped to 0..1. */
    @Volatile private var trackVolume = 1f
    /**
     * The volume also scales the value passed to onPlaybackLevel; with no track yet it is kept and
     * applied to the next one built.
     */
    fun setTrackVolume(volume: Float) {
        trackVolume = volume.coerceIn(0f, 1f)
        // Applied through the track's volume, not by scaling samples.
        translatedTrack?.let { runCatching { it.setVolume(trackVolume) } }
    }
    /** Playback level of the translated audio, 0..1. */
    @Volatile var onPlaybackLevel: ((Double) -> Unit)? = null

    /**
     * Returns true if the uplink is already running or now starts. Returns false if AudioRecord
     * cannot be sized, built or set recording, releasing the record on each failure. Frames go out
     * on whatever socket is current, independent of start.
     */
    fun startMicUplink(): Boolean {
        if (micUplinkRunning) return true
        val bufferSize = AudioRecord.getMinBufferSize(
            24000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (bufferSize <= 0) return false
        // Bytes per read: 20 ms of 24 kHz mono 16-bit audio.
        val chunk = 960
        val record: AudioRecord
        try {
            // The record's buffer is at least 3840 bytes, room for four 960-byte reads.
            record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                24000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(bufferSize, 3840),
            )
        } catch (e: Exception) {
            Log.w(tag, "mic uplink: AudioRecord failed: ${e.message}")
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        try {
            record.startRecording()
        } catch (e: Exception) {
            record.release()
            return false
        }
        // startRecording can return without throwing while the record is not actually recording,
        // so the state is checked as well.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            record.release()
            return false
        }
        micRecord = record
        micUplinkRunning = true
        scope.launch(Dispatchers.IO) {
            val buffer = ByteArray(chunk)
            // Peak-amplitude watchdog over the first three seconds.
            val watchdogStart = System.currentTimeMillis()
            var sawSignal = false
            var peakSeen = 0
            while (micUplinkRunning) {
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) {
                    // Raw PCM, copied to the length actually read; while the socket is between
                    // connections the frame is dropped.
                    webSocket?.send(buffer.copyOf(read).toByteString())
                    if (!sawSignal) {
                        var i = 0
                        while (i + 1 < read) {
                            val sample = kotlin.math.abs(
                                (((buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xff)).toShort()).toInt(),
                            )
                            if (sample > peakSeen) peakSeen = sample
                            i += 2
                        }
                    }
                    // Decided once, on the first successful read after 3 s; later reads skip the
                    // peak scan.
                    if (!sawSignal && System.currentTimeMillis() - watchdogStart > 3000) {
                        sawSignal = true
                        Log.d(tag, "mic uplink: peak amplitude in the first 3 s = $peakSeen")
                        if (peakSeen < 3) onMicSilent?.invoke()
                    }
                } else if (read < 0) {
                    // A negative read is an error code. The record is stopped only if it is still
                    // the current one, so a loop left over from an earlier start cannot stop a
                    // newer uplink.
                    if (micRecord === record) stopMicUplink()
                    break
                }
            }
        }
        Log.d(tag, "mic uplink started")
        return true
    }

    /**
     * Returns at once when nothing is running, so repeated calls do nothing.
     */
    fun stopMicUplink() {
        if (!micUplinkRunning && micRecord == null) return
        micUplinkRunning = false
        micRecord?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        micRecord = null
        Log.d(tag, "mic uplink stopped")
    }

    /**
     * Ignored while already running. Only the socket and playback start here; the mic uplink is
     * started separately.
     */
    fun start() {
        if (running) return
        running = true
        // Registered before connecting, so tracks built on open follow later Bluetooth route
        // changes; removed by stop or on giving up.
        BluetoothCallAudio.addListener(bluetoothListener)
        connect()
    }

    private fun connect() {
        translatedDecoder = OpusMediaCodecDecoder(24000, 1)
        val scheme = if (webSocketBaseUrl.startsWith("https")) "wss" else "ws"
        val host = webSocketBaseUrl.substringAfter("://").trimEnd('/')
        // TtsSpeedPref.query is read on every connect, so a new speed reaches the server at the
        // next reconnect.
        val url = "$scheme://$host$path?token=$authToken&$idParam=$pstnCallId&ttsSpeed=${TtsSpeedPref.query}"
        val request = Request.Builder().url(url).build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(tag, "PSTN translation audio socket connected")
                if (running) {
                    // Only a re-established link is reported; the first
                    // connect stays silent.
                    if (connectedBefore) listener.onReconnected()
                    connectedBefore = true
                    sendSpeakerState()
                    // The qualified this is the engine, the same monitor the audioPlaybackEnabled
                    // setter uses; plain this would be the listener object.
                    synchronized(this@PstnTranslationAudioEngine) {
                        if (audioPlaybackEnabled && translatedTrack == null) {
                            translatedTrack = buildAudioTrack().apply {
                                runCatching { setVolume(trackVolume) }
                                play()
                            }
                        }
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames are discarded before decoding while playback is off, so the decoder sees
                // no packets until it is enabled again.
                if (!running || !audioPlaybackEnabled) return
                val data = bytes.toByteArray()
                if (data.isEmpty()) return
                // Only frames tagged 2 (translated Opus audio) are played.
                val magic = data[0].toInt()
                if (magic != 2) return
                // Everything after the tag byte is passed on as one Opus packet.
                val opus = data.copyOfRange(1, data.size)
                val decoded = try {
                    // The decoder is null after a loss until the next connect, which yields null
                    // and skips playback; a decode exception is logged and also skipped.
                    translatedDecoder?.decode(opus)
                } catch (e: Exception) {
                    Log.e(tag, "Opus decode failed: ${e.message}")
                    null
                }
                if (decoded != null) {
                    try {
                        // The levelled buffer has the same length as decoded, so decoded.size is
                        // its byte count. This array write in stream mode blocks until the track
                        // has room, pacing the socket thread to playback.
                        translatedTrack?.write(levelForPlayback(decoded), 0, decoded.size)
                        notePlayed(decoded.size)
                    } catch (e: Exception) {
                        Log.e(tag, "Failed writing translated audio: ${e.message}")
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!running) return
                try {
                    val json = JSONObject(text)
                    // Unknown types are ignored, and a malformed message is dropped by the catch
                    // below. Blank speaker fields become null, and a missing or null translation
                    // is passed as null.
                    when (json.optString("type")) {
                        "subtitle" -> listener.onSubtitle(json.optString("text"))
                        "lineTranslation" -> listener.onLineTranslation(json.optBoolean("on"))
                        "chatMessage" -> listener.onChatLine(
                            json.optString("speakerId").ifBlank { null },
                            json.optString("speakerName").ifBlank { null },
                            json.optString("text"),
                        )
                        "chatLine" -> listener.onPeerLine(
                            json.optString("id"),
                            json.optString("label"),
                            json.optString("original"),
                            if (json.isNull("translation")) null else json.optString("translation"),
                            json.optBoolean("final"),
                        )
                        "translationDone" -> listener.onTranslationDone()
                        "fastMode" -> listener.onControl(json)
                    }
                } catch (_: Exception) {}
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(tag, "PSTN translation audio socket failed: ${t.message}")
                listener.onError("Translation connection failed: ${t.message}")
                handleSocketLoss()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with a normal close; the onClosed that follows leads
                // to handleSocketLoss.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(tag, "PSTN translation audio socket closed: $code $reason")
                handleSocketLoss()
            }
        })
    }

    /**
     * Tears down playback after a lost socket and reconnects after a
     * delay; gives up when the socket is lost more than [maxReconnects]
     * times within [reconnectWindowMs].
     */
    private fun handleSocketLoss() {
        // Also reached when stop closes the socket, where running is already false and nothing is
        // done.
        if (!running) return
        val wasPlayingAudio = audioPlaybackEnabled
        translatedTrack?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        translatedTrack = null
        releaseLoudnessEnhancer()
        translatedDecoder?.release()
        translatedDecoder = null
        webSocket = null
        val now = System.currentTimeMillis()
        // Sliding 60 s window: old timestamps are dropped, then this loss is added. A sixth loss
        // within a minute makes the size 6, over maxReconnects, and retrying stops.
        while (reconnectTimestamps.isNotEmpty() && now - reconnectTimestamps.first() > reconnectWindowMs) {
            reconnectTimestamps.removeFirst()
        }
        reconnectTimestamps.addLast(now)
        if (reconnectTimestamps.size > maxReconnects) {
            Log.e(tag, "PSTN translation audio socket failed $maxReconnects+ times in ${reconnectWindowMs / 1000}s - giving up")
            // Giving up clears running and reports onDisconnected; a running mic uplink keeps
            // reading, but its frames are dropped since no socket exists.
            running = false
            BluetoothCallAudio.removeListener(bluetoothListener)
            listener.onDisconnected()
            return
        }
        Log.w(tag, "PSTN translation audio socket lost - reconnecting (attempt ${reconnectTimestamps.size})")
        // Cancelling first leaves at most one pending reconnect, even when both failure and close
        // arrive.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(reconnectDelayMs)
            if (running) {
                connect()
                // Assigning the value it already holds re-runs the setter, which builds a track at
                // once if playback is on; onOpen then finds one and builds no second. If the flag
                // changed meanwhile, the setter already acted and this is skipped.
                if (audioPlaybackEnabled == wasPlayingAudio) audioPlaybackEnabled = wasPlayingAudio
            }
        }
    }
    private val reconnectTimestamps = ArrayDeque<Long>()
    private val maxReconnects = 5
    private val reconnectWindowMs = 60_000L
    private val reconnectDelayMs = 1_000L

    private fun buildAudioTrack(): AudioTrack {
        // At least 14400 bytes, 300 ms of 24 kHz 16-bit mono.
        val bufferSize = maxOf(
            AudioTrack.getMinBufferSize(
                24000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            ),
            14400,
        )
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(
                        if (playOnCallStream) AudioAttributes.USAGE_VOICE_COMMUNICATION
                        else AudioAttributes.USAGE_MEDIA,
                    )
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(24000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // Follow the current Bluetooth output; the route listener below
        // keeps it updated.
        track.setPreferredDevice(BluetoothCallAudio.currentBluetoothOutput())
        attachLoudnessEnhancer(track)
        return track
    }

    private val bluetoothListener = object : BluetoothCallAudio.RouteListener {
        override fun onBluetoothOutputChanged(device: AudioDeviceInfo?) {
            // Moves only the current track; a track built later takes the route from
            // currentBluetoothOutput. A null device clears the preference, returning to default
            // routing.
            translatedTrack?.setPreferredDevice(device)
        }
    }

    private fun sendSpeakerState() {
        webSocket?.send("""{"type":"speaker","on":$speakerOn}""")
    }

    fun stop() {
        // Runs before the running check, so stop also ends an uplink started without start or left
        // over after giving up.
        stopMicUplink()
        if (!running) return
        running = false
        BluetoothCallAudio.removeListener(bluetoothListener)
        // Closing completes asynchronously; the onClosed that follows finds running false, as does
        // a pending reconnect job after its delay.
        webSocket?.close(1000, "stopped")
        webSocket = null
        translatedTrack?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        translatedTrack = null
        releaseLoudnessEnhancer()
        translatedDecoder?.release()
        translatedDecoder = null
    }
}
