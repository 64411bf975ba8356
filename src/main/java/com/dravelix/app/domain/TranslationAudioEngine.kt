package com.dravelix.app.domain

import android.media.AudioFormat
import android.media.AudioAttributes
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import com.dravelix.app.CrashRecorder
import io.github.jaredmdobson.OpusApplication
import io.github.jaredmdobson.OpusEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

private const val SAMPLE_RATE = 24_000
private const val CHUNK_MS = 20
/**
 * 24000 * 2 * 20 / 1000 = 960 bytes per 20 ms chunk.
 */
private const val CHUNK_BYTES = SAMPLE_RATE * 2 * CHUNK_MS / 1000
private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

private const val ACTIVE_SPEECH_RMS = 250.0

private const val TARGET_SPEECH_RMS = 4_000.0
private const val SPEECH_RMS_FLOOR = 150.0
private const val MIN_AUTO_GAIN = 1.0
private const val MAX_AUTO_GAIN = 12.0

/**
 * 24000 * 20 / 1000 = 480 samples per frame, which is CHUNK_BYTES / 2.
 */
private const val FRAME_SAMPLES = SAMPLE_RATE * CHUNK_MS / 1000

private const val OPUS_BITRATE = 16_000
private const val MAX_OPUS_PACKET_BYTES = 4000

private const val SPEECH_IDLE_MS = 600L

private const val STALL_MS = 1500L

private const val ECHO_GUARD_ENABLED = false
private const val ECHO_GUARD_MS = 900L

private const val EXTERNAL_MIC_SILENCE_MS = 3_000L

private const val AUDIO_TAG_ORIGINAL: Byte = 0x01
private const val AUDIO_TAG_TRANSLATED: Byte = 0x02

class TranslationAudioEngine(
    private val webSocketBaseUrl: String,
    private val authToken: String,
    private val callId: String,
    private val listener: TranslationAudioListener,
    /**
     * True when another component owns the microphone and feeds us audio via
     * [feedMicFrame] instead. In that mode no AudioRecord of our own is opened,
     * unless the external source stays silent and the fallback takes over.
     */
    val useExternalMic: Boolean = false,
    /**
     * Apply the adaptive noise gate to microphone frames fed in from outside.
     */
    private val noiseGateEnabled: Boolean = false,
    /**
     * Remove the translation playing on this loudspeaker from the microphone
     * signal before sending.
     */
    private val echoCancellationEnabled: Boolean = false
) {
    private val tag = "TranslationAudioEngine"
    /**
     * A zero read timeout keeps a quiet socket open. Pings every 15 seconds detect a dead
     * connection and surface it through onFailure.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    private val engineJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + engineJob)

    @Volatile private var running = false
    private var webSocket: WebSocket? = null

    private var audioRecord: AudioRecord? = null
    private var translatedTrack: AudioTrack? = null
    private var originalTrack: AudioTrack? = null
    private var captureJob: Job? = null

    // Echo cancellation: play-out is the reference the near end recaptures. The
    // canceller is only built when echo cancellation is enabled.
    private val echoReference = EchoReference()
    private val echoCanceller = if (echoCancellationEnabled) EchoCanceller() else null
    private var echoFailed = false

    private fun cancelEcho(frame: ByteArray): ByteArray {
        val aec = echoCanceller ?: return frame
        // Only 480-sample frames (960 bytes) reach the canceller; any other size passes through
        // untouched. Once echoFailed is set it is never cleared, so cancellation stays bypassed
        // for this engine's life, across reconnects too.
        if (echoFailed || frame.size != 480 * 2) return frame
        return try {
            val near = ShortArray(frame.size / 2) { i ->
                ((frame[i * 2].toInt() and 0xFF) or (frame[i * 2 + 1].toInt() shl 8)).toShort()
            }
            // playbackHeadPosition is an Int that wraps. Masking it to an unsigned 32-bit value
            // keeps the head counting upward past Int.MAX_VALUE instead of turning negative. With
            // no translated track the head reads 0.
            val head = (translatedTrack?.playbackHeadPosition ?: 0).toLong() and 0xFFFFFFFFL
            val cleaned = aec.process(near, echoReference.nextFrame(head, near.size))
            // An identical array back from process means nothing changed, so the original bytes
            // are returned without repacking.
            if (cleaned === near) frame else ByteArray(frame.size).also { out ->
                for (i in 0 until near.size) {
                    val s = cleaned[i].toInt()
                    out[i * 2] = (s and 0xFF).toByte()
                    out[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                }
            }
        } catch (t: Throwable) {
            echoFailed = true
            CrashRecorder.noteError("echo canceller", t)
            frame
        }
    }
    private var reconnectJob: Job? = null

    // Recent reconnect times, used to detect a connection that keeps failing.
    private val reconnectTimestamps = ArrayDeque<Long>()

    private var micEncoder: OpusEncoder? = null
    private var originalDecoder: OpusMediaCodecDecoder? = null
    private var translatedDecoder: OpusMediaCodecDecoder? = null

    // Microphone gain; 0 means muted.
    @Volatile private var micGain: Double = 1.0

    // Translated playback gain, already scaled by the base factor.
    @Volatile private var translatedPlaybackGain: Double = 1.0
    @Volatile private var originalPlaybackGain: Double = 1.0

    fun setMicGain(gain: Double) {
        CrashRecorder.note("translation mic gain -> $gain")
        // Negative gains clamp to 0, which counts as muted.
        micGain = gain.coerceIn(0.0, 3.0)
        // Tell the server the new mute state too.
        sendMicState()
    }

    /** Tells the server whether the microphone is muted. */
    private fun sendMicState() {
        val muted = micGain <= 0.0
        // Sent as a text frame; with no socket nothing is sent.
        webSocket?.send("""{"type":"mic","muted":$muted}""")
    }

    fun setPlaybackGain(gain: Double) {
        // The user gain is scaled by 1.5 then capped. Example: 1.0 gives 1.5; anything from 2.0 up
        // gives 3.0.
        translatedPlaybackGain = (gain * 1.5).coerceIn(0.0, 3.0)
    }

    /**
     * Bring playback to a level that carries a conversation: measure the voice,
     * pull it toward a fixed target, then apply the user's own volume.
     *
     * The gain is taken from a slow average of the voice rather than the frame
     * in hand, so the level moves with the speaker but not with every syllable.
     *
     * The normalising gain is kept between 1x and 12x, and the result is
     * soft-clipped so loud samples don't wrap around.
     */
    private fun normaliseForPlayback(pcm: ByteArray, userGain: Double): ByteArray {
        val count = pcm.size / 2
        if (count == 0) return pcm

        var sumSquares = 0.0
        for (i in 0 until count) {
            val s = ((pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)).toShort().toDouble()
            sumSquares += s * s
        }
        val rms = sqrt(sumSquares / count)

        // Follow speech only, so pauses and noise don't drag the level
        // towards zero.
        if (rms > 150.0) {
            // Exponential average with 10% weight per frame, seeded by the first speech frame.
            // Example: average 2000, frame 4000 gives 2200.
            speechRms = if (speechRms == 0.0) rms else speechRms * 0.9 + rms * 0.1
        }

        val target = 4_000.0
        // Example: speechRms 1000 gives 4x. 200 would give 20x but is capped at 12x. 8000 would
        // give 0.5x but is raised to 1x, so normalisation never turns loud speech down. Before any
        // speech frame the gain is 1x.
        val normalisation = if (speechRms > 0.0) (target / speechRms).coerceIn(1.0, 12.0) else 1.0
        val gain = normalisation * userGain

        val out = ByteArray(pcm.size)
        for (i in 0 until count) {
            val sample = ((pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)).toShort()
            // tanh soft-clips, so the output magnitude stays below 32000 and always fits a 16-bit
            // sample. Small samples pass almost linearly. Example: sample 16000 at gain 1 gives
            // tanh(0.5) * 32000 ≈ 14790.
            val boosted = (kotlin.math.tanh(sample * gain / 32_000.0) * 32_000).toInt()
            out[i * 2] = (boosted and 0xFF).toByte()
            out[i * 2 + 1] = ((boosted shr 8) and 0xFF).toByte()
        }
        return out
    }

    // Running level of the speech itself, kept across frames rather than per
    // frame.
    private var speechRms = 0.0

    /** RMS amplitude of a 16-bit PCM buffer, 0 = silence. */
    private fun pcmRms(pcm: ByteArray): Double {
        var sum = 0.0
        val count = pcm.size / 2
        if (count == 0) return 0.0
        for (i in 0 until count) {
            val s = ((pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)).toShort().toDouble()
            sum += s * s
        }
        return sqrt(sum / count)
    }

    // When translated audio was last heard. Drives the speaking indicator.
    @Volatile private var lastTranslatedAt = 0L
    @Volatile private var speechActive = false
    private var speechJob: Job? = null

    private fun noteTranslatedAudio() {
        lastTranslatedAt = System.currentTimeMillis()
        if (!speechActive) {
            speechActive = true
            listener.onTranslatedSpeechActive(true)
        }
    }

    private fun startSpeechWatcher() {
        speechJob?.cancel()
        speechJob = scope.launch {
            // Polling every 100ms clears the indicator 600 to 700ms after the last audible packet.
            while (isActive && running) {
                delay(100)
                if (speechActive && System.currentTimeMillis() - lastTranslatedAt > SPEECH_SILENCE_MS) {
                    speechActive = false
                    listener.onTranslatedSpeechActive(false)
                }
            }
        }
    }

    fun setOriginalPlaybackGain(gain: Double) {
        originalPlaybackGain = gain.coerceIn(0.0, 3.0)
    }

    fun start() {
        if (running) return
        CrashRecorder.note("translation engine start (externalMic=$useExternalMic)")
        running = true
        startSpeechWatcher()
        connect()
    }

    /**
     * Open the socket with a fresh encoder and decoder. Called initially from
     * start(), and from the reconnect jobs scheduled by handleSocketLoss after
     * a transient drop. handleSocketLoss cancels the previous reconnectJob
     * before scheduling a new one, so only one reconnect coroutine survives at
     * a time.
     */
    private fun connect() {
        // encodeOpus swaps and reads the encoder under the same lock, from the capture coroutine
        // or the external feed thread.
        synchronized(micEncoderLock) {
            micEncoder = OpusEncoder(SAMPLE_RATE, CHANNELS, OPUS_APPLICATION_VOIP).apply {
                setBitrate(OPUS_BITRATE)
            }
        }
        translatedDecoder = OpusMediaCodecDecoder(SAMPLE_RATE, CHANNELS)

        val wsScheme = if (webSocketBaseUrl.startsWith("https")) "wss" else "ws"
        val wsUrl = "$wsScheme://${webSocketBaseUrl.substringAfter("://").trimEnd('/')}/ws/call-audio?token=$authToken&callId=$callId"
        val request = Request.Builder().url(wsUrl).build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(tag, "Translation audio socket connected")
                // The socket may open after stop(); the check keeps devices closed in that case.
                if (running) {
                    startPlayback()
                    startCapture()
                    startExternalFallbackWatchdog()
                    // Only a muted state is re-sent on open; an unmuted microphone sends nothing.
                    if (micGain <= 0.0) sendMicState()
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!running) return
                val data = bytes.toByteArray()
                if (data.isEmpty()) return
                // One type byte followed by an Opus packet. Type 1 is not played
                // here; everything else is translated audio.
                val typeByte = data[0]
                // A one-byte message yields an empty payload.
                val opusPayload = data.copyOfRange(1, data.size)
                if (typeByte != 1.toByte()) {
                    listener.onLatencyEvent("translated_audio_received", System.currentTimeMillis())
                    val pcm = decodeOpus(translatedDecoder, opusPayload) ?: return
                    // A near-silent packet is not counted as speech.
                    if (translatedPlaybackGain > 0.0 && pcmRms(pcm) > 250.0) noteTranslatedAudio()
                    playChunk(translatedTrack, pcm, translatedPlaybackGain, "incoming") {
                        listener.onLatencyEvent("translated_audio_playback_started", System.currentTimeMillis())
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!running) return
                // Text frames from the server carry subtitles and chat messages.
                try {
                    val json = JSONObject(text)
                    // optString returns "" for a missing type, so unknown or untyped messages are
                    // ignored.
                    when (json.optString("type")) {
                        "subtitle" -> listener.onSubtitle(json.optString("text"))
                        "chatMessage" -> {
                            // A partial message replaces itself while the speaker
                            // is mid-sentence; a final one arrives whole.
                            val speakerId = json.optString("speakerId").ifBlank { null }
                            val speakerName = json.optString("speakerName").ifBlank { null }
                            if (json.optBoolean("partial", false)) {
                                listener.onChatPartial(speakerId, speakerName, json.optString("text"))
                            } else {
                                listener.onChatMessage(speakerId, speakerName, json.optString("text"))
                            }
                        }
                    }
                } catch (_: Exception) {}
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(tag, "Translation audio socket failed: ${t.message}")
                CrashRecorder.note("translation socket failed: ${t.message}")
                handleSocketLoss()
            }

            // Answering the server's close completes the handshake; onClosed follows and triggers
            // the reconnect.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(tag, "Translation audio socket closed: $code $reason")
                handleSocketLoss()
            }
        })
    }


    /**
     * Called when a socket failure/clean close is detected mid-call -
     * schedules a [connect] again after [reconnectDelayMs], so a single
     * transient network drop doesn't end the call for the user. Should a
     * connection keep failing more than [maxReconnects] times per
     * [reconnectWindowMs], the retry delay jumps to 10 seconds instead of
     * spinning - it still retries, without drowning the user in a fast,
     * fruitless reconnect loop.
     */
    private fun handleSocketLoss() {
        // stop() clears running before closing the socket, so the onClosed triggered by stop()
        // does not schedule a reconnect.
        if (!running) return
        val now = System.currentTimeMillis()
        // Sliding window: drop losses older than 60 seconds.
        while (reconnectTimestamps.isNotEmpty() && now - reconnectTimestamps.first() > reconnectWindowMs) {
            reconnectTimestamps.removeFirst()
        }
        reconnectTimestamps.addLast(now)
        // The sixth loss inside 60 seconds switches to the 10-second delay. The window is then
        // cleared, so counting restarts from zero.
        val rapidlyFailing = reconnectTimestamps.size > maxReconnects
        if (rapidlyFailing) {
            Log.e(tag, "Translation audio socket failed ${maxReconnects}+ times in ${reconnectWindowMs / 1000}s - pausing, then trying again")
            listener.onError("Translation connection keeps failing - retrying")
            // Clear the window so the (now slower) retries continue rather than
            // staying locked out.
            reconnectTimestamps.clear()
        }
        Log.w(tag, "Translation audio socket lost - reconnecting (attempt ${reconnectTimestamps.size})")
        // Devices and codecs are released before the wait. onOpen of the next socket reopens
        // playback, capture and the fallback watchdog.
        teardownLocalResourcesForReconnect()
        // Only one pending reconnect survives.
        reconnectJob?.cancel()
        val delayMs = if (rapidlyFailing) 10_000L else reconnectDelayMs
        reconnectJob = scope.launch {
            delay(delayMs)
            if (running) connect()
        }
    }

    /**
     * Releases the AudioRecord/AudioTrack/codecs and drops the WebSocket of
     * the about-to-be-replaced socket connection - like [stop]'s resource
     * cleanup, but leaving `running` set (this engine is expected to come
     * right back up via [connect]).
     */
    private fun teardownLocalResourcesForReconnect() {
        captureJob?.cancel()
        captureJob = null
        externalWatchdog?.cancel()
        externalWatchdog = null

        audioRecord?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        audioRecord = null

        translatedTrack?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        translatedTrack = null

        originalTrack?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        originalTrack = null

        // Only reached from onFailure or onClosed, so the old socket has already failed or closed;
        // the reference is simply dropped.
        webSocket = null

        synchronized(micEncoderLock) { micEncoder = null }
        originalDecoder?.release()
        originalDecoder = null
        translatedDecoder?.release()
        translatedDecoder = null
    }

    // Adaptive noise gate for externally fed microphone audio. Follows the
    // room's floor and only opens a margin above it, so a steady hiss is held
    // down while speech passes untouched.
    private var gateFloor = 0.0
    private var gateGain = 1.0
    private var gateHangFrames = 0

    private fun applyNoiseGate(frame: ByteArray): ByteArray {
        val samples = frame.size / 2
        var sumSquares = 0.0
        for (i in 0 until samples) {
            val s = ((frame[i * 2].toInt() and 0xFF) or (frame[i * 2 + 1].toInt() shl 8)).toShort().toDouble()
            sumSquares += s * s
        }
        val rms = sqrt(sumSquares / samples)

        // Track the level of *quiet* periods, so the gate follows the room
        // rather than a single guessed environment.
        gateFloor = when {
            // The floor drops at once to any quieter frame but rises by only 0.2% of the gap per
            // frame. Example: floor 100, frame 1100 gives 102.
            gateFloor == 0.0 -> rms
            rms < gateFloor -> rms
            else -> gateFloor + (rms - gateFloor) * 0.002
        }
        // Example: a floor of 100 opens the gate only above 310 RMS.
        val open = rms > gateFloor * 2.5 + 60
        // 15 frames of hang keep the gate open about 300ms after speech ends. Frames here are
        // always 20ms, because feedMicFrame rejects other sizes; that also keeps samples above
        // zero above.
        if (open) gateHangFrames = 15 else if (gateHangFrames > 0) gateHangFrames--

        val target = when {
            open || gateHangFrames > 0 -> 1.0
            else -> 0.12
        }
        // The gain moves halfway to its target each frame. Closing goes 1.0, 0.56, 0.34, 0.23…;
        // opening from 0.12 passes 0.98 on the sixth frame.
        gateGain += (target - gateGain) * 0.5

        // Halving never lands exactly on 1.0, so this threshold is what lets an open gate return
        // the frame unchanged.
        if (gateGain > 0.98) return frame
        val out = ByteArray(frame.size)
        for (i in 0 until samples) {
            val s = ((frame[i * 2].toInt() and 0xFF) or (frame[i * 2 + 1].toInt() shl 8)).toShort()
            val v = (s * gateGain).toInt().coerceIn(-32768, 32767)
            out[i * 2] = (v and 0xFF).toByte()
            out[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        return out
    }

    // Leftover bytes that do not fill a whole Opus frame yet.
    private var webRtcPending = ByteArray(0)

    /**
     * Audio handed over by WebRTC. The samples are mixed down to mono,
     * resampled to the encoder's rate and split into frames for [feedMicFrame].
     */
    fun feedWebRtcSamples(data: ByteArray, sampleRate: Int, channels: Int) {
        if (!running || !useExternalMic || sampleRate <= 0 || channels <= 0) return
        // Anything thrown is recorded and never propagates to the caller delivering WebRTC audio.
        try { feedWebRtcSamplesUnsafe(data, sampleRate, channels) }
        catch (t: Throwable) { CrashRecorder.noteError("feedWebRtcSamples", t) }
    }

    private fun feedWebRtcSamplesUnsafe(data: ByteArray, sampleRate: Int, channels: Int) {
        // Trailing bytes that do not make a whole interleaved frame are dropped.
        val frames = data.size / (2 * channels)
        if (frames == 0) return

        // Average the channels down to mono and bring the rate to the one the
        // encoder was built for, using linear interpolation.
        val mono = ShortArray(frames) { f ->
            var sum = 0
            for (c in 0 until channels) {
                val idx = (f * channels + c) * 2
                sum += ((data[idx].toInt() and 0xFF) or (data[idx + 1].toInt() shl 8)).toShort()
            }
            (sum / channels).toShort()
        }
        // Computed in Long so frames * 24000 cannot overflow. Example: 480 frames at 48000 Hz give
        // 240 output samples.
        val outCount = (frames.toLong() * SAMPLE_RATE / sampleRate).toInt()
        if (outCount == 0) return
        val resampled = ByteArray(outCount * 2)
        for (i in 0 until outCount) {
            // The source position for output sample i. Past the last input sample, i1 is clamped
            // and that sample is repeated; interpolation does not carry across calls.
            val src = i.toDouble() * sampleRate / SAMPLE_RATE
            val i0 = src.toInt().coerceAtMost(frames - 1)
            val i1 = (i0 + 1).coerceAtMost(frames - 1)
            val frac = src - i0
            val v = (mono[i0] * (1 - frac) + mono[i1] * frac).toInt().coerceIn(-32768, 32767)
            resampled[i * 2] = (v and 0xFF).toByte()
            resampled[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }

        // Leftover bytes are prepended, so frames span calls. Example: 10ms at 44100 Hz, 441
        // frames, resamples to 240 samples (480 bytes); two such calls make one 960-byte frame.
        val joined = if (webRtcPending.isEmpty()) resampled else webRtcPending + resampled
        var offset = 0
        while (joined.size - offset >= OPUS_FRAME_SIZE_BYTES) {
            feedMicFrame(joined.copyOfRange(offset, offset + OPUS_FRAME_SIZE_BYTES))
            offset += OPUS_FRAME_SIZE_BYTES
        }
        // What remains is always shorter than one frame.
        webRtcPending = if (offset < joined.size) joined.copyOfRange(offset, joined.size) else ByteArray(0)
    }

    // Watchdog that takes over the microphone when nothing has been arriving
    // from the shared source for a moment.
    private var externalWatchdog: kotlinx.coroutines.Job? = null
    @Volatile private var lastExternalFrameAt = 0L

    private fun startExternalFallbackWatchdog() {
        // The null check prevents a second watchdog. Teardown nulls the field, so each reconnect
        // starts a fresh one.
        if (!useExternalMic || externalWatchdog != null) return
        val startedAt = System.currentTimeMillis()
        externalWatchdog = scope.launch {
            while (isActive && running) {
                delay(500)
                // While muted the fallback never opens the microphone.
                if (micGain <= 0.0) continue
                // Counting from the watchdog's start gives the shared source 3 seconds' grace
                // before the fallback.
                val reference = maxOf(lastExternalFrameAt, startedAt)
                val silentFor = System.currentTimeMillis() - reference
                // Android 10+ only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    silentFor > FALLBACK_SILENCE_MS &&
                    (captureJob == null || captureJob?.isActive != true)
                ) {
                    android.util.Log.w(tag, "shared microphone silent for ${silentFor}ms - capturing the microphone directly")
                    // feedMicFrame cancels this local capture as soon as external frames resume.
                    startCapture(forceLocal = true)
                }
            }
        }
    }

    /**
     * Feeds one frame of microphone audio from an external source - only
     * used when [useExternalMic] is set. Always OPUS_FRAME_SIZE_SAMPLES
     * samples of 16-bit mono little-endian PCM (960 bytes).
     */
    fun feedMicFrame(frame: ByteArray) {
        if (!running || !useExternalMic) return
        // Frames of any other size are dropped without notice.
        if (frame.size != OPUS_FRAME_SIZE_BYTES) return
        lastExternalFrameAt = System.currentTimeMillis()
        // Hand the microphone back if the fallback had taken it.
        captureJob?.let { if (it.isActive) { it.cancel(); captureJob = null } }
        listener.onLatencyEvent("mic_audio_captured", System.currentTimeMillis())

        if (micGain <= 0.0) {
            listener.onAudioLevel("mic", 0.0)
            return
        }
        // Send silence while the microphone is gated by playback.
        val gatedMic = isMicGatedByPlayback()
        // The noise gate runs first, then echo cancellation.
        val pcm = cancelEcho(if (noiseGateEnabled) applyNoiseGate(frame) else frame)
        val (processed, level) = if (gatedMic) ByteArray(frame.size) to 0.0 else applyGainAndMeasureRms(pcm, micGain)
        listener.onAudioLevel("mic", level)
        encodeOpus(micEncoder, processed)?.let { opusData ->
            val sent = webSocket?.send(ByteString.of(*opusData)) == true
            if (sent) listener.onLatencyEvent("audio_sent_to_server", System.currentTimeMillis())
        }
    }

    // When the last full microphone frame was read; checked by the capture
    // watchdog.
    @Volatile private var lastFrameAtMs = 0L

    private fun startCapture(forceLocal: Boolean = false) {
        if (useExternalMic && !forceLocal) return
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a negative error code for unsupported parameters.
        if (minBuf <= 0) {
            listener.onError("Unable to size AudioRecord buffer for this device")
            stop()
            listener.onDisconnected()
            return
        }
        // At least four Opus frames: 3840 bytes, 80ms.
        val bufSize = maxOf(minBuf, OPUS_FRAME_SIZE_BYTES * 4)

        // Try VOICE_COMMUNICATION first; MIC and VOICE_RECOGNITION are
        // fallbacks for devices that refuse it.
        val audioSources = intArrayOf(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
        )

        captureJob = scope.launch {
            val readBuf = ByteArray(OPUS_FRAME_SIZE_BYTES)
            var currentSourceIndex = 0
            var consecutiveFailures = 0

            // Outer loop: keeps the microphone open for the whole call instead of
            // treating a single failed read as a reason to give up. A record that
            // stops is reopened, moving on to the next source.
            while (isActive && running) {
                // The modulo cycles through the sources indefinitely.
                val source = audioSources[currentSourceIndex % audioSources.size]
                val record = try {
                    AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
                } catch (e: Exception) {
                    Log.w(tag, "AudioRecord(source=$source) failed: ${e.message}")
                    null
                }

                if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                    runCatching { record?.release() }
                    consecutiveFailures++
                    // Only give up once every source has failed repeatedly.
                    if (consecutiveFailures >= audioSources.size * 3) {
                        listener.onError("Failed to open microphone")
                        stop()
                        listener.onDisconnected()
                        return@launch
                    }
                    currentSourceIndex++
                    delay(300)
                    continue
                }

                try {
                    record.startRecording()
                } catch (e: Exception) {
                    // Try again on the next source.
                    Log.w(tag, "AudioRecord.startRecording failed (source=$source): ${e.message}")
                    runCatching { record.release() }
                    currentSourceIndex++
                    delay(300)
                    continue
                }

                audioRecord = record
                Log.i(tag, "microphone capture started (audio source $source, attempt $currentSourceIndex)")
                lastFrameAtMs = System.currentTimeMillis()

                // A child of captureJob, so cancelling the capture also cancels this watchdog.
                val watchdog = launch {
                    // Detect capture that has quietly stopped rather than
                    // failed. Stopping and releasing the record brings a
                    // blocked read back, and the outer loop reopens it.
                    while (isActive) {
                        delay(250)
                        // 1500ms without a full frame counts as a stall, although each frame is
                        // 20ms.
                        if (System.currentTimeMillis() - lastFrameAtMs > CAPTURE_STALL_MS) {
                            Log.w(tag, "microphone stalled for ${CAPTURE_STALL_MS}ms (audio source $source) - reopening")
                            runCatching { record.stop() }
                            runCatching { record.release() }
                            break
                        }
                    }
                }

                // Reset only once a full frame has been read, so a record that starts but never
                // delivers audio still counts as a failure.
                var gotFrame = false
                // Read exactly one Opus frame's worth of samples at a
                // time: the encoder only accepts a fixed frame size.
                var filled = 0
                readLoop@ while (isActive && running) {
                    val n = try {
                        // Reads fill the rest of the frame; partial reads accumulate until 960
                        // bytes are in hand.
                        record.read(readBuf, filled, readBuf.size - filled)
                    } catch (e: Exception) {
                        -1
                    }
                    // A negative count is an AudioRecord error code or a thrown read, including a
                    // read cut short when the stall watchdog released the record. Either way the
                    // record is reopened on the next source.
                    if (n < 0) break@readLoop
                    if (n == 0) {
                        delay(5)
                        continue
                    }
                    filled += n
                    if (filled >= readBuf.size) {
                        lastFrameAtMs = System.currentTimeMillis()
                        gotFrame = true
                        consecutiveFailures = 0
                        listener.onLatencyEvent("mic_audio_captured", lastFrameAtMs)
                        // While muted nothing is sent; the AudioRecord keeps
                        // running.
                        if (micGain <= 0.0) {
                            listener.onAudioLevel("mic", 0.0)
                        } else {
                            val gatedMic = isMicGatedByPlayback()
                            val cleaned = cancelEcho(readBuf)
                            val (processed, level) = if (gatedMic) ByteArray(readBuf.size) to 0.0 else applyGainAndMeasureRms(cleaned, micGain)
                            listener.onAudioLevel("mic", level)
                            encodeOpus(micEncoder, processed)?.let { opusData ->
                                val sent = webSocket?.send(ByteString.of(*opusData)) == true
                                if (sent) listener.onLatencyEvent("audio_sent_to_server", System.currentTimeMillis())
                            }
                        }
                        // readBuf is reused for the next frame. That is only possible because
                        // encodeOpus copies the samples into its own array before returning.
                        filled = 0
                    }
                }

                watchdog.cancel()
                runCatching { record.stop() }
                runCatching { record.release() }
                // Clear the field only if it still holds this record, so a newer record is not
                // forgotten.
                if (audioRecord === record) audioRecord = null
                if (!gotFrame && isActive && running) {
                    consecutiveFailures++
                    if (consecutiveFailures >= audioSources.size * 3) {
                        listener.onError("Failed to open microphone")
                        stop()
                        listener.onDisconnected()
                        return@launch
                    }
                    delay(300)
                }
                // Reopen on the next source.
                currentSourceIndex++
            }
        }
    }

    /**
     * Measures this frame's RMS level (for the mic level meter) and, only when
     * the gain isn't 1.0, also writes a scaled copy - the input itself is
     * returned on the default-gain path.
     */
    private fun applyGainAndMeasureRms(pcm: ByteArray, gain: Double): Pair<ByteArray, Double> {
        val numSamples = pcm.size / 2
        // At gain 1.0 the input array itself is returned, so callers get no separate copy.
        val out = if (gain == 1.0) pcm else ByteArray(pcm.size)
        var sumSquares = 0.0
        for (i in 0 until numSamples) {
            val lo = pcm[i * 2].toInt() and 0xFF
            val hi = pcm[i * 2 + 1].toInt() shl 8
            // hi comes from a signed byte shifted left, so sample is already sign-extended without
            // toShort.
            var sample = lo or hi
            if (gain != 1.0) {
                sample = (sample * gain).toInt().coerceIn(-32768, 32767)
                out[i * 2] = (sample and 0xFF).toByte()
                out[i * 2 + 1] = ((sample shr 8) and 0xFF).toByte()
            }
            val normalized = sample / 32768.0
            sumSquares += normalized * normalized
        }
        val rms = if (numSamples > 0) sqrt(sumSquares / numSamples) else 0.0
        // RMS understates speech, so the meter level is scaled by 4.
        return out to (rms * 4).coerceIn(0.0, 1.0)
    }

    private val micEncoderLock = Any()

    private fun encodeOpus(encoder: OpusEncoder?, pcm: ByteArray): ByteArray? {
        synchronized(micEncoderLock) {
            val enc = micEncoder ?: return null
            return try {
                // The encoder takes exactly its frame size of samples.
                val samples = ShortArray(OPUS_FRAME_SIZE_SAMPLES)
                // pcm must hold at least 960 bytes; every caller passes exactly one frame.
                for (i in 0 until OPUS_FRAME_SIZE_SAMPLES) {
                    val lo = pcm[i * 2].toInt() and 0xFF
                    val hi = pcm[i * 2 + 1].toInt() shl 8
                    samples[i] = (lo or hi).toShort()
                }
                val out = ByteArray(OPUS_MAX_PACKET_BYTES)
                val n = enc.encode(samples, 0, OPUS_FRAME_SIZE_SAMPLES, out, 0, out.size)
                // Trimmed to the encoded length n.
                out.copyOf(n)
            } catch (t: Throwable) {
                Log.e(tag, "Opus encode failed: ${t.javaClass.simpleName}: ${t.message}")
                CrashRecorder.noteError("encodeOpus", t)
                // The failed frame is dropped and a fresh encoder replaces the old one. If that
                // construction also throws, micEncoder stays null and every encode returns null
                // until the next connect.
                micEncoder = try {
                    OpusEncoder(SAMPLE_RATE, CHANNELS, OPUS_APPLICATION_VOIP).apply {
                        setBitrate(OPUS_BITRATE)
                    }
                } catch (_: Throwable) { null }
                null
            }
        }
    }

    private fun decodeOpus(decoder: OpusMediaCodecDecoder?, opusData: ByteArray): ByteArray? {
        decoder ?: return null
        return try {
            decoder.decode(opusData)
        } catch (e: Exception) {
            Log.e(tag, "Opus decode failed: ${e.message}")
            null
        }
    }

    private fun startPlayback() {
        val track = buildAudioTrack()
        track.play()
        translatedTrack = track
    }

    /**
     * Playback track for the translated audio, with a buffer large enough to
     * hold several phrases so short gaps don't reach the listener as a stutter.
     */
    private fun buildAudioTrack(): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // 24000 * 2 * 300 / 1000 = 14400 bytes, 300ms of audio.
        val bufferSize = maxOf(minBuf, SAMPLE_RATE * 2 * PLAYBACK_BUFFER_MS / 1000)
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    private fun playChunk(
        track: AudioTrack?,
        bytes: ByteArray,
        gain: Double,
        direction: String,
        onSuccess: (() -> Unit)? = null
    ) {
        // At zero gain nothing is written, so the echo reference is not fed either.
        if (gain <= 0.0) {
            listener.onAudioLevel(direction, 0.0)
            return
        }
        track ?: return
        try {
            val samples = normaliseForPlayback(bytes, gain)
            // Gain 1.0 only measures the level; samples is not copied.
            val (_, level) = applyGainAndMeasureRms(samples, 1.0)
            listener.onAudioLevel(direction, level)
            // Record the echo reference before writing, so the playback head
            // never runs ahead of it.
            if (echoCanceller != null && track === translatedTrack) echoReference.onPlayed(samples)
            // In stream mode write blocks until the chunk is queued, holding the socket's message
            // thread meanwhile.
            track.write(samples, 0, samples.size)
            onSuccess?.invoke()
        } catch (e: Exception) {
            Log.e(tag, "Failed writing $direction audio to AudioTrack: ${e.message}")
        }
    }

    fun stop() {
        if (!running) return
        running = false

        reconnectJob?.cancel()
        reconnectJob = null
        reconnectTimestamps.clear()

        captureJob?.cancel()
        captureJob = null

        audioRecord?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        audioRecord = null

        translatedTrack?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        translatedTrack = null

        originalTrack?.apply {
            try { stop() } catch (_: Exception) {}
            release()
        }
        originalTrack = null

        // 1000 is the normal-closure code.
        webSocket?.close(1000, "translation stopped")
        webSocket = null

        synchronized(micEncoderLock) { micEncoder = null }
        originalDecoder?.release()
        originalDecoder = null
        translatedDecoder?.release()
        translatedDecoder = null

        if (speechActive) { speechActive = false; listener.onTranslatedSpeechActive(false) }
        speechJob = null

        engineJob.cancel()
        Log.d(tag, "Translation audio engine stopped, all resources released")
    }

    private fun isMicGatedByPlayback(): Boolean = false

    companion object {
        // Configurable thresholds
        private const val FALLBACK_SILENCE_MS: Long = 3000L
        private const val SPEECH_SILENCE_MS: Long = 600L
        private const val CAPTURE_STALL_MS: Long = 1500L

        private const val maxReconnects: Int = 5
        private const val reconnectWindowMs: Long = 60_000L
        internal const val reconnectDelayMs: Long = 1_000L

        // 20ms Opus frames: 480 samples of 16-bit mono at 24kHz.
        private const val OPUS_FRAME_SIZE_SAMPLES = 480
        private const val OPUS_FRAME_SIZE_BYTES = OPUS_FRAME_SIZE_SAMPLES * 2
        private const val OPUS_MAX_PACKET_BYTES = 4000
        private const val OPUS_BITRATE = 16000
        private val OPUS_APPLICATION_VOIP = OpusApplication.OPUS_APPLICATION_VOIP

        private const val SAMPLE_RATE = 24000
        private const val CHANNELS = 1
        private const val PLAYBACK_BUFFER_MS = 300
    }
}
