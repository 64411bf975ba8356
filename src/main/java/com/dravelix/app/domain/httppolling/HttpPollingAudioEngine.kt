/*
 * Runs one side of a call's audio through plain HTTP requests to a media relay. start() creates
 * the Opus codec pair and registers with the relay. A successful registration starts the poll
 * loop, whose responses begin with a marker byte: the ready marker starts playback, capture, the
 * inactivity watchdog and a consumer that drains frame batches from a one-slot channel into the
 * speaker. The capture loop cuts mic audio into 20 ms chunks, then gains, encodes, encrypts and
 * frames each chunk and POSTs three at a time. stop() and internal failures (via stopInternal)
 * share one teardown gated by the running flag, and only the internal path reports onDisconnected.
 */
package com.dravelix.app.domain.httppolling

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import com.dravelix.app.domain.OpusMediaCodecDecoder
import com.dravelix.app.domain.tor.AudioFrameProtocol
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.domain.tor.TorAudioListener
import io.github.jaredmdobson.OpusApplication
import io.github.jaredmdobson.OpusEncoder
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Call audio over HTTP: registers with the media relay for this call, long-polls it for frame batches and
// POSTs batches of encrypted Opus frames. Frames are encrypted with CallMediaCrypto before they are sent,
// so the relay only ever forwards ciphertext.
class HttpPollingAudioEngine(
    private val baseUrl: String,
    private val authToken: String,
    private val callId: String,
    private val sessionKey: ByteArray,
    private val keyEpoch: Int,
    private val listener: TorAudioListener,
) {
    private val tag = "HttpPollingAudioEngine"

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings; cancelling
     * it in teardown is what isActive() observes in every loop.
     */
    private val engineJob: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + engineJob)

    /**
     * The 35 s read timeout bounds how long one poll may wait for the relay; a timeout throws, and
     * the poll loop treats that as a failed poll and backs off.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    // holds at most one undelivered batch; a newer batch replaces an unconsumed older one
    private val incomingBatchChannel = Channel<ByteArray>(1, BufferOverflow.DROP_OLDEST)

    /**
     * Set by start() and cleared by stop() or stopInternal(); volatile so the poll, capture and
     * watchdog loops running on other threads see the change.
     */
    @Volatile private var running = false
    private var pollJob: Job? = null
    private var captureJob: Job? = null
    /**
     * These audio objects are created only on the relay-ready path and are released and nulled in
     * teardown.
     */
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var agc: AutomaticGainControl? = null
    private var aec: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    /**
     * Created in start(); once teardown nulls it, encodeOpus returns null and the chunk is
     * skipped.
     */
    private var micEncoder: OpusEncoder? = null
    private var decoder: OpusMediaCodecDecoder? = null
    /**
     * Sequence number written into each outgoing frame, incremented only by the capture loop; the
     * receiving side sorts each batch by it.
     */
    @Volatile private var sequence: Long = 0

    private var watchdogJob: Job? = null
    // last time the peer showed activity (relay ready, a received frame batch or a played frame); checked by the watchdog
    @Volatile private var lastInboundActivityMs: Long = 0L

    // same scheme family as baseUrl (https stays https, anything else becomes http), without a trailing slash
    private val baseHttpUrl: String
        get() = (if (baseUrl.startsWith("https")) "https" else "http") + "://" +
            baseUrl.substringAfter("://").trimEnd('/')

    /**
     * Only the first call while not running does anything; the mic and speaker are not opened here
     * but only after the relay reports ready.
     */
    fun start() {
        if (running) return
        running = true
        Log.i(
            tag,
            "[http-poll][epoch] starting callId=$callId " +
                "epoch=$keyEpoch fingerprint=${CallMediaCrypto.fingerprint(sessionKey)}",
        )
        // A 24 kHz mono VOIP encoder at 16 kbps; its 480-sample input is exactly one 20 ms capture
        // chunk.
        micEncoder = OpusEncoder(
            24000, 1,
            OpusApplication.OPUS_APPLICATION_VOIP,
        ).also { it.setBitrate(16000) }
        decoder = OpusMediaCodecDecoder(24000, 1)
        // Registration runs in the engine scope, so start() returns before the relay has answered.
        scope.launch { registerAndPoll() }
    }

    private suspend fun registerAndPoll() {
        // start() has already returned by this point, so a failed registration reaches the caller
        // only through teardown and the listener's onDisconnected.
        if (!register()) {
            stopInternal("registration failed")
            return
        }
        Log.d(tag, "HTTP_POLL_REGISTERED callId=$callId")
        pollJob = scope.launch { pollLoop() }
    }

    /**
     * Property initializers run at construction, so each frame's timestamp is the number of
     * milliseconds since the engine was built.
     */
    private val sessionStartMs: Long = System.currentTimeMillis()

    // capture gain: 1.0 unchanged, 0.0 mutes (silence is encoded and sent), anything else a linear multiplier
    @Volatile
    private var micGain: Double = 1.0
    /**
     * Clamped to 0.0..10.0: a negative value mutes and 15.0 becomes 10.0.
     */
    fun setMicGain(gain: Double) {
        micGain = gain.coerceIn(0.0, 10.0)
    }

    // the non-zero gain that mute() interrupted, restored by unmute() (1.0 if there was none)
    private var preMuteGain: Double = 1.0

    /**
     * The gain is saved only when non-zero, so calling mute() twice does not overwrite the saved
     * gain with 0.0.
     */
    fun mute() {
        if (micGain > 0.0) preMuteGain = micGain
        micGain = 0.0
    }

    /**
     * Example: setMicGain(3.0), mute(), unmute() restores 3.0; setMicGain(0.0) followed by
     * unmute() restores the default 1.0.
     */
    fun unmute() {
        micGain = if (preMuteGain > 0.0) preMuteGain else 1.0
    }

    /**
     * The default 2.0 doubles each decoded sample before playback, with applyGain clipping the
     * result to the 16-bit range.
     */
    @Volatile
    private var playbackGain: Double = 2.0
    fun setPlaybackGain(gain: Double) {
        playbackGain = gain.coerceIn(0.0, 10.0)
    }

    // receives a copy of every captured mic frame before the mic gain is applied
    @Volatile var pcmTap: ((ByteArray) -> Unit)? = null

    /**
     * Any non-2xx status or exception gives false, which makes registerAndPoll end the call.
     */
    private suspend fun register(): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseHttpUrl/api/media-relay-http/$callId/register")
                .addHeader("Authorization", "Bearer $authToken")
                .post(EMPTY_BODY)
                .build()
            // use closes the response whatever the outcome, so connections are not leaked.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w(tag, "HTTP_POLL_ERROR register failed: ${e.message}")
            false
        }
    }

    /**
     * Each pass is one GET. A marker-0 answer goes straight back to polling with no delay, while a
     * failed or empty response waits POLL_RETRY_BACKOFF_MS first.
     */
    private suspend fun pollLoop() {
        while (isActive() && running) {
            val body = try {
                withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url("$baseHttpUrl/api/media-relay-http/$callId/poll")
                        .addHeader("Authorization", "Bearer $authToken")
                        .get()
                        .build()
                    // A non-2xx status becomes null and falls into the backoff branch below.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) response.body?.bytes() else null
                    }
                }
            } catch (e: Exception) {
                Log.w(tag, "HTTP_POLL_ERROR poll failed: ${e.message}")
                null
            }

            // A response that arrives after stop() or a watchdog disconnect is discarded rather
            // than dispatched.
            if (!running) return

            if (body != null && body.isNotEmpty()) {
                // Masking turns the marker into 0..255 instead of a signed byte value.
                when (body[0].toInt() and 0xFF) {
                    0 -> Unit // empty poll - nothing to deliver right now
                    1 -> handleRelayReady()
                    2 -> {
                        // frame batch: hand it to the playback consumer
                        lastInboundActivityMs = System.currentTimeMillis()
                        // trySend never suspends, so slow playback cannot stall polling. Before
                        // the relay is ready nothing reads the channel, so an early batch waits
                        // there until a newer one replaces it.
                        incomingBatchChannel.trySend(body)
                    }
                    else -> Log.w(tag, "HTTP_POLL_ERROR unknown poll marker=${body[0]}")
                }
            } else {
                // failed or empty response: brief backoff before polling again
                delay(POLL_RETRY_BACKOFF_MS)
            }
        }
    }

    /**
     * Every ready marker refreshes the activity time, but the isRelayReady flag makes the start-up
     * steps below run only once per engine.
     */
    private fun handleRelayReady() {
        lastInboundActivityMs = System.currentTimeMillis()
        if (isRelayReady) return
        isRelayReady = true
        Log.d(tag, "HTTP_POLL_RELAY_READY callId=$callId - starting real audio transmission")
        listener.onConnected()
        // The AudioTrack is created before the consumer starts, so the first batch it plays
        // already has a track to write to.
        startPlayback()
        startCapture()
        // The watchdog starts right after the activity time was set above, so its first check
        // measures from this moment.
        startWatchdog()
        // This loop ends when teardown closes the channel or cancels the job.
        playbackConsumerJob = scope.launch { for (batch in incomingBatchChannel) processFrameBatch(batch) }
    }

    // Splits a poll response into frames, orders them by sequence and plays at most the newest
    // MAX_PLAYABLE_BACKLOG of them, so a large backlog never grows the playback latency.
    private fun processFrameBatch(body: ByteArray) {
        // each frame: 4-byte payload length, then the frame itself (header + payload); ranges point into body
        val parsed = ArrayList<Pair<Long, IntRange>>()
        // Each frame slice in the loop below is [4-byte big-endian payload length][13-byte
        // header][payload].
        var offset = 1 // skip the message-type byte already checked by the caller
        // Parsing needs at least a length prefix and a full header; trailing bytes shorter than
        // that are ignored.
        while (offset + 4 + HEADER_SIZE <= body.size) {
            // If the top bit is set, the length is negative here, and the check below rejects it.
            val payloadLength = ((body[offset].toInt() and 0xFF) shl 24) or
                ((body[offset + 1].toInt() and 0xFF) shl 16) or
                ((body[offset + 2].toInt() and 0xFF) shl 8) or
                (body[offset + 3].toInt() and 0xFF)
            // Example: a payloadLength of 100 gives 4 + 13 + 100 = 117 bytes for this frame.
            val totalFrameLength = 4 + HEADER_SIZE + payloadLength
            // A bad length stops parsing but keeps the frames already parsed, so those are still
            // played.
            if (payloadLength < 0 || payloadLength > MAX_FRAME_BYTES || offset + totalFrameLength > body.size) {
                Log.w(tag, "HTTP_POLL_ERROR malformed frame batch at offset=$offset callId=$callId")
                break
            }
            // The first four header bytes are read as an unsigned big-endian sequence, so FF FF FF
            // FF gives 4294967295 instead of -1 and sorts last.
            val wireSeq = (((body[offset + 4].toInt() and 0xFF) shl 24) or
                ((body[offset + 5].toInt() and 0xFF) shl 16) or
                ((body[offset + 6].toInt() and 0xFF) shl 8) or
                (body[offset + 7].toInt() and 0xFF)).toLong() and 0xFFFFFFFFL
            // The range includes the length prefix, so decodeOne receives the prefix, the header
            // and the payload together.
            parsed.add(wireSeq to (offset until offset + totalFrameLength))
            offset += totalFrameLength
        }
        if (parsed.size > 1) parsed.sortBy { it.first }
        val queuedAtMs = System.currentTimeMillis()
        // Example: 55 parsed frames give 15 stale ones; the 15 lowest sequences are skipped
        // without decoding and the newest 40 are played.
        val staleFrameCount = (parsed.size - MAX_PLAYABLE_BACKLOG).coerceAtLeast(0)
        if (staleFrameCount > 0) {
            Log.w(tag, "HTTP_POLL_QUEUE callId=$callId " +
                "backlog=${parsed.size} frames - dropping oldest $staleFrameCount, playing newest " +
                "$MAX_PLAYABLE_BACKLOG only (never growing latency)")
        }
        // only the newest frames are decoded and played
        val newest = parsed.drop(staleFrameCount)
        for ((_, range) in newest) {
            // A slice that decodeOne rejects is skipped silently.
            val frame = AudioFrameProtocol.decodeOne(body.copyOfRange(range.first, range.last + 1)) ?: continue
            // A frame sealed under a different key epoch is dropped before any decryption is
            // tried.
            if (frame.keyEpoch != keyEpoch) {
                Log.w(tag, "[http-poll][epoch] dropping frame from stale epoch callId=$callId " +
                    "frameEpoch=${frame.keyEpoch} ownEpoch=$keyEpoch seq=${frame.sequence}")
                continue
            }
            val pcm: ByteArray
            try {
                pcm = CallMediaCrypto.decrypt(sessionKey, frame.payload)
            } catch (e: Exception) {
                Log.w(tag, "Dropping frame that failed to decrypt: ${e.javaClass.simpleName}")
                continue
            }
            // An Opus decode failure skips only this frame.
            val audioChunk = decodeOpus(pcm) ?: continue
            lastInboundActivityMs = System.currentTimeMillis()
            // A blocking AudioTrack write waits while the track buffer is full, which paces this
            // consumer to real playback speed.
            playChunk(audioChunk)
        }
        Log.d(tag, "HTTP_POLL_RX callId=$callId frames=${parsed.size} " +
            "played=${parsed.size - staleFrameCount} latencyMs=${System.currentTimeMillis() - queuedAtMs}")
    }

    private var playbackConsumerJob: Job? = null
    /**
     * Never reset, so any later ready marker only refreshes the activity time.
     */
    @Volatile private var isRelayReady = false

    // HTTP polling has no open connection on which a dropped peer would be noticed, so a long silence
    // (longer than INACTIVE_TIMEOUT_MS, checked every STALL_POLL_CHECK_MS) is treated as a disconnect.
    private fun startWatchdog() {
        watchdogJob = scope.launch {
            delay(8000L) // grace period before the first check
            while (isActive() && running) {
                // Example: if the last activity was 21 s ago, 21000 > 20000 ends the call. Because
                // checks run every 3 s, detection comes 20–23 s after the last activity.
                val silentMs = System.currentTimeMillis() - lastInboundActivityMs
                if (silentMs > INACTIVE_TIMEOUT_MS) {
                    Log.w(tag, "HTTP_POLL_ERROR watchdog: no " +
                        "data from peer for ${silentMs}ms - treating as a dead connection")
                    // stopInternal cancels this job too; the return stops the loop at once.
                    stopInternal("watchdog: peer inactive for ${silentMs}ms")
                    return@launch
                }
                delay(STALL_POLL_CHECK_MS)
            }
        }
    }

    /**
     * Every failure path here calls stopInternal, so a mic problem ends the whole call rather than
     * leaving it receive-only.
     */
    private fun startCapture() {

        val minBufferSize = AudioRecord.getMinBufferSize(
            24000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBufferSize <= 0) {
            stopInternal("AudioRecord buffer sizing failed"); return
        }
        // The recorder buffer is at least 3840 bytes, which is four 960-byte chunks.
        val recorder = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                24000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBufferSize, 3840),
            )
        } catch (e: Exception) {
            stopInternal("microphone open failed: ${e.message}"); return
        }
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            // Released here because audioRecord is not yet assigned, so teardown would not release
            // this recorder.
            recorder.release(); stopInternal("AudioRecord failed to initialize"); return
        }
        audioRecord = recorder


        // Each effect is optional and attached to the recorder's audio session; if one is missing
        // or throws, the error is logged and capture goes on without it.
        if (AutomaticGainControl.isAvailable()) {
            try {
                agc = AutomaticGainControl.create(recorder.audioSessionId)?.apply { enabled = true }
            } catch (e: Throwable) {
                Log.w(tag, "AutomaticGainControl unavailable: ${e.message}")
            }
        }
        if (AcousticEchoCanceler.isAvailable()) {
            try {
                aec = AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { enabled = true }
            } catch (e: Throwable) {
                Log.w(tag, "AcousticEchoCanceler unavailable: ${e.message}")
            }
        }
        if (NoiseSuppressor.isAvailable()) {
            try {
                noiseSuppressor = NoiseSuppressor.create(recorder.audioSessionId)
                    ?.apply { enabled = true }
            } catch (e: Throwable) {
                Log.w(tag, "NoiseSuppressor unavailable: ${e.message}")
            }
        }

        recorder.startRecording()

        captureJob = scope.launch {
            // 480 samples at 24 kHz is 20 ms of audio.
            val readBuffer = ByteArray(960) // 480 samples of 16-bit mono PCM
            // filled counts the bytes gathered across partial reads; a chunk is processed only
            // once all 960 bytes are in.
            var filled = 0
            var framesInBatch = 0
            val batchBuffer = java.io.ByteArrayOutputStream()

            while (isActive() && running) {
                val read = recorder.read(readBuffer, filled, readBuffer.size - filled)
                if (read < 0) {
                    // After an error code the loop waits one chunk length before retrying, so a
                    // failing device does not spin this loop.
                    Log.e(tag, "AudioRecord.read() returned error code $read"); delay(20); continue
                }
                if (read == 0) continue
                filled += read
                if (filled < readBuffer.size) continue
                filled = 0
                // Muted frames still go out, made silent by the zero gain below, so the peer's
                // watchdog goes on seeing the call.
                if (micGain <= 0.0) { // muted: report silence, and nothing reaches the tap
                    listener.onAudioLevel("mic", 0.0)
                } else {
                    // The level is computed before gain, so the mic meter shows the raw input.
                    reportLevel("mic", readBuffer)
                    val pcmTap = pcmTap
                    if (pcmTap != null) pcmTap(readBuffer.copyOf()) // copy: the loop reuses this buffer
                }
                // Gain is applied in place after the tap's copy, so the tap and the meter see
                // unscaled audio while the peer hears the scaled version.
                if (micGain != 1.0) {
                    applyGain(readBuffer, micGain)
                }
                // A chunk that fails to encode is skipped before it takes a sequence number.
                val opusFrame = encodeOpus(readBuffer) ?: continue
                val encrypted: ByteArray = CallMediaCrypto.encrypt(sessionKey, opusFrame)
                // frames are collected and sent three at a time in one POST
                val seq = sequence++
                batchBuffer.write(AudioFrameProtocol.encode(seq, System.currentTimeMillis() - sessionStartMs, keyEpoch, encrypted))
                // Three 20 ms frames make one POST about every 60 ms; a partial batch left over
                // when the loop stops is never sent.
                framesInBatch++
                if (framesInBatch >= 3) {
                    val batch = batchBuffer.toByteArray()
                    // Reset after toByteArray has copied the bytes, so the same stream is reused
                    // for the next batch.
                    batchBuffer.reset()
                    framesInBatch = 0
                    sendBatch(batch)
                }
            }
        }
    }

    // fire-and-forget: a failed POST just drops that batch
    private fun sendBatch(payload: ByteArray) {
        // Each batch gets its own IO coroutine, so a slow POST does not hold up capture and
        // several sends can be in flight at once.
        scope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$baseHttpUrl/api/media-relay-http/$callId/send")
                    .addHeader("Authorization", "Bearer $authToken")
                    .post(payload.toRequestBody(OCTET_STREAM, 0, payload.size))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d(tag, "HTTP_POLL_TX callId=$callId bytes=${payload.size}")
                    } else {
                        Log.w(tag, "HTTP_POLL_ERROR send failed httpStatus=${response.code} callId=$callId")
                    }
                }
            } catch (e: Exception) {
                Log.w(tag, "HTTP_POLL_ERROR send threw: ${e.message}")
            }
        }
    }

    /**
     * Reads little-endian 16-bit samples; an odd trailing byte is ignored. Example: a chunk where
     * every sample is 16384 gives an RMS of 16384.
     */
    private fun computeRms(pcm: ByteArray): Double {
        val samples = pcm.size / 2
        var sum = 0.0
        for (i in 0 until samples) {
            val low = pcm[i * 2].toInt() and 0xFF
            val high = pcm[i * 2 + 1].toInt()
            val sample = ((high shl 8) or low).toShort().toDouble()
            sum += sample * sample
        }
        return if (samples > 0) sqrt(sum / samples) else 0.0
    }

    private fun reportLevel(direction: String, pcm: ByteArray) {
        // 16384 / 32768 = 0.5; a full-scale -32768 gives 1.0, and the clamp keeps the result
        // within 0..1.
        val level = (computeRms(pcm) / 32768.0).coerceIn(0.0, 1.0)
        listener.onAudioLevel(direction, level)
    }


    /**
     * Assumes pcm holds at least 960 bytes (one capture chunk). The output is capped at 4000 bytes
     * and trimmed to the length the encoder returns.
     */
    private fun encodeOpus(pcm: ByteArray): ByteArray? {
        val encoder = micEncoder ?: return null
        return try {
            val pcmShorts = ShortArray(480)
            for (i in pcmShorts.indices) {
                val low = pcm[i * 2].toInt() and 0xFF
                val high = pcm[i * 2 + 1].toInt()
                // The low byte is masked and the high byte sign-extended, which rebuilds a signed
                // little-endian sample.
                pcmShorts[i] = ((high shl 8) or low).toShort()
            }
            val out = ByteArray(4000)
            val encoded = encoder.encode(pcmShorts, 0, 480, out, 0, out.size)
            out.copyOf(encoded)
        } catch (e: Throwable) {
            Log.e(tag, "Opus encode failed: ${e.message}"); null
        }
    }

    /**
     * Returns null once teardown has released the decoder or when decode throws; the caller then
     * skips the frame.
     */
    private fun decodeOpus(opusData: ByteArray): ByteArray? {
        val decoder = decoder ?: return null
        return try {
            decoder.decode(opusData)
        } catch (e: Exception) {
            Log.e(tag, "Opus decode failed: ${e.message}"); null
        }
    }

    private fun startPlayback() {
        val minSize = AudioTrack.getMinBufferSize(
            24000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer is at least 7680 bytes, which is eight 20 ms chunks (160 ms) of 24 kHz mono
        // 16-bit audio.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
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
            .setBufferSizeInBytes(maxOf(minSize, 7680))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        audioTrack = track
        // The track is started before any data arrives, so streamed writes begin playing as soon
        // as they are written.
        track.play()
    }

    /**
     * Does nothing once the track is gone. Gain modifies the decoded buffer in place, so the
     * incoming level is measured after the boost.
     */
    private fun playChunk(pcm: ByteArray) {
        val track = audioTrack ?: return
        try {
            if (playbackGain != 1.0) applyGain(pcm, playbackGain)
            track.write(pcm, 0, pcm.size)
            reportLevel("incoming", pcm)
        } catch (e: Exception) {
            Log.e(tag, "Failed writing playback audio: ${e.message}")
        }
    }

    /**
     * Scales little-endian 16-bit samples in place with saturation. Example: 20000 at gain 2.0
     * gives 40000, clipped to 32767; -20000 gives -40000, clipped to -32768.
     */
    private fun applyGain(pcm: ByteArray, gain: Double) {
        var i = 0;
        // An odd trailing byte is left unchanged.
        while (i + 1 < pcm.size) {
            val sample = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort()

            val boosted = (sample * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            pcm[i] = (boosted and 0xFF).toByte();
            pcm[i + 1] = (boosted shr 8).toByte()
            i += 2
        }
    }

    private fun isActive(): Boolean = engineJob.isActive

    /**
     * Used for failures and the watchdog. Once running is false, later calls return without
     * tearing down again or reporting a second disconnect.
     */
    private fun stopInternal(reason: String) {
        if (!running) return
        running = false
        teardown()
        listener.onDisconnected(reason)
    }

    /**
     * A user-initiated stop runs the same teardown but does not call onDisconnected.
     */
    fun stop() {
        if (!running) return
        running = false
        teardown()
    }

    /**
     * Jobs are cancelled before the recorder, track and codec they use are released. Closing the
     * channel ends the consumer's loop, and engineJob is cancelled last so isActive() turns false
     * for any loop still running.
     */
    private fun teardown() {
        captureJob?.cancel()
        captureJob = null
        pollJob?.cancel()
        pollJob = null
        playbackConsumerJob?.cancel()
        playbackConsumerJob = null
        incomingBatchChannel.close()
        watchdogJob?.cancel()
        watchdogJob = null
        agc?.release()
        agc = null
        aec?.release()
        aec = null
        noiseSuppressor?.release()
        noiseSuppressor = null
        // Errors from stop() are ignored so that release() still runs.
        audioRecord?.let { runCatching { it.stop() }; it.release() }
        audioRecord = null
        audioTrack?.let { runCatching { it.stop() }; it.release() }
        audioTrack = null
        micEncoder = null
        decoder?.release()
        decoder = null
        engineJob.cancel()
    }


    private companion object {
        val OCTET_STREAM = "application/octet-stream".toMediaType()
        val EMPTY_BODY = ByteArray(0).toRequestBody(OCTET_STREAM, 0, 0)
        /**
         * Wait time after a failed or empty poll before the next request.
         */
        const val POLL_RETRY_BACKOFF_MS = 1000L

        const val MAX_PLAYABLE_BACKLOG = 40 // newest frames played per batch
        /**
         * Bytes between the 4-byte length prefix and the payload in each received frame.
         */
        const val HEADER_SIZE = 13
        /**
         * Upper bound on the payload length field; a larger value marks the rest of the batch as
         * malformed.
         */
        const val MAX_FRAME_BYTES = 4096

        const val STALL_POLL_CHECK_MS = 3000L
        /**
         * A silence longer than this makes the watchdog end the call.
         */
        const val INACTIVE_TIMEOUT_MS = 20_000L
    }
}

private const val SAMPLE_RATE = 24_000
// AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_OUT_MONO and AudioFormat.ENCODING_PCM_16BIT.
private const val CHANNEL_IN = 16
private const val CHANNEL_OUT = 4
private const val ENCODING = 2
/**
 * 20 ms chunks at 24 kHz: 24000 × 20 / 1000 = 480 samples, so 960 bytes of 16-bit audio.
 */
private const val CHUNK_MS = 20
private const val FRAME_SAMPLES = SAMPLE_RATE * CHUNK_MS / 1000
private const val CHUNK_BYTES = FRAME_SAMPLES * 2
private const val FRAMES_PER_BATCH = 3
/**
 * These values match the first-byte cases that the poll loop switches on.
 */
private const val MARKER_TIMEOUT = 0
private const val MARKER_RELAY_READY = 1
private const val MARKER_FRAMES = 2
private const val DEFAULT_PLAYBACK_GAIN = 2.0
private const val DEFAULT_MIC_GAIN = 1.0
private const val MAX_OPUS_PACKET_BYTES = 4000
private const val OPUS_BITRATE = 16_000
private const val MAX_FRAMES_TO_PLAY_PER_BATCH = 40
private const val CONNECT_TIMEOUT_SECONDS = 15L
private const val POLL_TIMEOUT_SECONDS = 25L
private const val ERROR_RETRY_DELAY_MS = 1_000L
private const val WATCHDOG_TIMEOUT_MS = 20_000L
private const val WATCHDOG_GRACE_MS = 8_000L
private const val WATCHDOG_CHECK_INTERVAL_MS = 3_000L
