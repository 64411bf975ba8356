/*
 * Captures 24 kHz mono 16-bit audio from the microphone on its own thread and streams it through a
 * non-blocking pipe into a chain of SpeechRecognizer sessions, one session per spoken piece. The
 * mic thread measures each 20 ms frame's loudness to decide where a piece ends. It then closes the
 * pipe's write end and posts stopListening to the main thread. Each session ends once, through a
 * result, an error or a stuck guard, hands any text to onPhrase, and schedules the next session on
 * the main handler. The mic thread and the main thread share the pending audio queue, pipeOut and
 * pipeRecognizer under lock.
 */
package com.dravelix.app.domain.telephony

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.util.ArrayDeque
import kotlin.math.sqrt

class FastContinuousSpeechInput(
    private val context: Context,
    private val cutting: PieceCutting? = null
) {

    /**
     * When given, replaces the default cut rule (a 0.7 s pause or 15 s of session) with earlier
     * cuts. The first earlyPieces pieces of a turn may end on a short pause after earlyAfterMs,
     * and later ones after shortPauseAfterMs. After wordGapAfterMs a brief word gap is enough, and
     * hardMaxMs always cuts. stuckAfterMs forces a session to end when it has produced no result.
     */
    data class PieceCutting(
        val shortPauseMs: Int = 200,
        val shortPauseAfterMs: Int = 3000,
        val earlyPieces: Int = 4,
        val earlyAfterMs: Int = 1500,
        val wordGapMs: Int = 60,
        val wordGapAfterMs: Int = 6000,
        val hardMaxMs: Int = 7500,
        val minSpeechRms: Double = 250.0,
        val stuckAfterMs: Long = 11000
    )

    private val tag = "FastContinuous"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Kept apart from main so that stop's removeCallbacksAndMessages on main does not drop
     * recognizer closes that are already queued.
     */
    private val cleanup = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Audio read from the mic but not yet written to a pipe, oldest first. It and pendingBytes are
     * changed only under lock.
     */
    private val pendingChunks = ArrayDeque<ByteArray>()
    private var pendingBytes = 0

    /**
     * Read by the mic thread on every frame, so stop's write must be visible there without
     * locking.
     */
    @Volatile
    private var running = false
    private var language: String? = null
    private var onPartial: (String) -> Unit = {}
    private var onPhrase: (String) -> Unit = {}
    private var onTrouble: () -> Unit = {}
    private var recognizer: SpeechRecognizer? = null
    private var record: AudioRecord? = null
    private var pipeIn: ParcelFileDescriptor? = null
    private var pipeOut: ParcelFileDescriptor? = null
    private var pipeRecognizer: SpeechRecognizer? = null
    /**
     * Per-piece counters in milliseconds, advanced by notePause on the mic thread and reset when a
     * piece ends or a new session is installed.
     */
    private var speechMs = 0
    private var quietMs = 0
    private var sessionMs = 0
    private var noiseFloor = 0.0

    /**
     * Counts pieces cut without a full 0.7 s pause. It is reset to 0 by such a pause, which starts
     * a new turn.
     */
    private var piecesThisTurn = 0
    private var sessionMaxRms = 0.0
    private var levelSumSq = 0.0
    private var levelFrames = 0
    private var levelMax = 0.0
    /**
     * Set by notePause when a piece is cut and read only for logging in onResults.
     */
    private var lastEndReason = ""
    val isRunning: Boolean get() = running

    fun start(
        preferredLanguage: String?,
        onPartial: (String) -> Unit,
        onPhrase: (String) -> Unit,
        onTrouble: () -> Unit = {}
    ): Boolean {
        // A repeated start keeps the first call's callbacks and language.
        if (running) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return false

        val minBuf = AudioRecord.getMinBufferSize(
            24000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer is at least 160 * 48 = 7680 bytes, which is 3840 samples or 160 ms at 24 kHz.
        val mic = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                24000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, 160 * 48)
            )
        }.getOrNull() ?: return false

        // Every failure path releases the AudioRecord, so a failed start leaves no mic held.
        if (mic.state != AudioRecord.STATE_INITIALIZED) {
            mic.release()
            return false
        }
        val started = runCatching { mic.startRecording() }.isSuccess
        if (!started) {
            mic.release()
            return false
        }

        this.language = preferredLanguage
        this.onPartial = onPartial
        this.onPhrase = onPhrase
        this.onTrouble = onTrouble
        this.record = mic
        running = true
        failures = 0
        // Drops audio left from an earlier run, so the first session does not hear it.
        synchronized(lock) { pendingChunks.clear(); pendingBytes = 0 }

        // The mic thread starts before any pipe exists. Its frames are queued, up to the cap, and
        // flushed into the first pipe once nextSession installs it.
        Thread({ feed(mic) }, "fast-continuous-mic").start()
        nextSession()
        return true
    }

    fun stop() {
        // Clearing running makes the mic thread leave its loop, after which that thread stops and
        // releases the AudioRecord itself.
        running = false
        // Drops pending nextSession retries and stuck guards, so no new session starts after stop.
        main.removeCallbacksAndMessages(null)
        recognizer?.let { recog ->
            runCatching { recog.cancel() }
            runCatching { recog.destroy() }
        }
        recognizer = null
        // Closed under lock so the mic thread cannot be in the middle of a write to this
        // descriptor.
        synchronized(lock) {
            runCatching { pipeOut?.close() }
            pipeOut = null
            pipeRecognizer = null
        }
        runCatching { pipeIn?.close() }
        pipeIn = null
        runCatching { record?.stop() }
        record = null
    }

    // Mic thread: buffers audio and pushes it into the current recognizer's pipe.
    private fun feed(mic: AudioRecord) {
        // 960 bytes is 480 samples, or 20 ms at 24 kHz, so 250 frames make the 5 s level log.
        val buf = ByteArray(FRAME_BYTES)
        while (running) {
            val read = runCatching { mic.read(buf, 0, buf.size) }.getOrDefault(-1)
            // A negative read, an error code or a thrown exception ends the thread, which then
            // releases the mic.
            if (read < 0) break
            if (read == 0) continue
            if (!running) break
            val endSegment = notePause(buf, read)
            synchronized(lock) {
                pendingChunks.addLast(buf.copyOf(read))
                pendingBytes += read
                // The cap is 384000 bytes, about 8 s of audio. Older audio is dropped first.
                while (pendingBytes > MAX_PENDING_BYTES) {
                    pendingBytes -= pendingChunks.removeFirst().size
                }
                val out = pipeOut
                if (out != null) {
                    val committed = drainPending(out)
                    // A failed write or a cut from notePause ends the piece. Clearing pipeOut
                    // under lock stops further writes until the next session installs its pipe.
                    // Closing the write end lets the recognizer read end of input.
                    if (!committed || endSegment) {
                        if (!committed && cutting != null)
                            Log.d(tag, "the recognizer stopped reading - ending the piece")
                        val recog = pipeRecognizer
                        pipeOut = null
                        pipeRecognizer = null
                        runCatching { out.close() }
                        // stopListening is posted to the main thread. It runs only if that
                        // recognizer is still the current one.
                        main.post {
                            if (running && recog != null && recognizer === recog) {
                                runCatching { recog.stopListening() }
                            }
                        }
                    }
                }
            }
        }
        runCatching { mic.stop() }
        runCatching { mic.release() }
    }

    // Writes queued audio into the non-blocking pipe; false means the reader is gone.
    private fun drainPending(out: ParcelFileDescriptor): Boolean {
        // Called with lock held. A chunk is removed only once it is fully written, so nothing is
        // lost when the pipe is full.
        val fd = out.fileDescriptor
        while (pendingChunks.isNotEmpty()) {
            val chunk = pendingChunks.peekFirst() ?: break
            val written = try {
                Os.write(fd, chunk, 0, chunk.size)
            } catch (e: ErrnoException) {
                // EAGAIN means the non-blocking pipe is full. The chunk stays queued and is
                // retried on the next frame.
                if (e.errno == OsConstants.EAGAIN) return true
                return false
            } catch (_: Exception) {
                return false
            }
            pendingBytes -= written
            pendingChunks.removeFirst()
            if (written < chunk.size) {
                // On a partial write the unwritten tail goes back to the front. pendingBytes
                // already dropped by the written count, so the total stays correct.
                pendingChunks.addFirst(chunk.copyOfRange(written, chunk.size))
                return true
            }
        }
        return true
    }

    // Tracks speech and silence in a PCM frame; returns true when the current piece should end.
    private fun notePause(buf: ByteArray, read: Int): Boolean {
        val samples = read / 2
        var sum = 0.0
        for (i in 0 until samples) {
            // Little-endian signed 16-bit samples: the high byte keeps its sign and the low byte
            // is masked to 0..255.
            val lo = buf[i * 2].toInt() and 0xFF
            val hi = buf[i * 2 + 1].toInt()
            val s = ((hi shl 8) or lo).toShort()
            sum += s.toDouble() * s.toDouble()
        }
        val rms = if (samples > 0) sqrt(sum / samples) else 0.0
        // Integer milliseconds: a full 480-sample frame counts 20 ms.
        val chunkMs = samples * 1000 / 24000
        // The threshold is the larger of the configured minimum (500 by default) and three times
        // the noise floor. A floor of 200 gives 600.
        val speaking = rms > maxOf(cutting?.minSpeechRms ?: MIN_SPEECH_RMS, noiseFloor * 3)

        levelSumSq += rms * rms
        levelFrames++
        if (rms > levelMax) levelMax = rms
        if (levelFrames >= 250) {
            Log.i(
                tag,
                "mic level over 5 s: avg ${sqrt(levelSumSq / levelFrames).toInt()}, max ${levelMax.toInt()}, " +
                    "noise floor ${noiseFloor.toInt()}, listening session: ${synchronized(lock) { pipeOut != null }}"
            )
            levelSumSq = 0.0
            levelFrames = 0
            levelMax = 0.0
        }

        if (rms > sessionMaxRms) sessionMaxRms = rms
        if (!speaking) {
            // The first quiet frame seeds the floor. Later quiet frames move it 2% toward their
            // level, and speech frames never change it.
            noiseFloor = if (noiseFloor == 0.0) rms else noiseFloor * 0.98 + rms * 0.02
        }
        // Without a session taking audio nothing is counted, and the mic thread only queues.
        synchronized(lock) { if (pipeOut == null) return false }
        sessionMs += chunkMs

        if (speaking) {
            speechMs += chunkMs
            quietMs = 0
        } else if (speechMs > 0) {
            quietMs += chunkMs
        }

        // 250 ms of speech followed by 35 quiet frames (700 ms) counts as a full pause.
        val gotPause = speechMs >= MIN_PHRASE_SPEECH_MS && quietMs >= PHRASE_END_SILENCE_MS
        val c = cutting
        val endSegment = if (c == null) {
            gotPause || sessionMs >= PHRASE_MAX_MS
        } else {
            // With default cutting, piece 0 of a turn with 1600 ms of session, 400 ms of speech
            // and 200 ms of quiet is cut. By 6000 ms a 60 ms gap is enough, and at 7500 ms the
            // piece is cut whatever the level.
            val afterMs = if (piecesThisTurn < c.earlyPieces) c.earlyAfterMs else c.shortPauseAfterMs
            gotPause ||
                (speechMs >= MIN_PHRASE_SPEECH_MS && sessionMs >= afterMs && quietMs >= c.shortPauseMs) ||
                (speechMs >= MIN_PHRASE_SPEECH_MS && sessionMs >= c.wordGapAfterMs && quietMs >= c.wordGapMs) ||
                sessionMs >= c.hardMaxMs
        }
        if (endSegment) {
            lastEndReason = when {
                gotPause -> "pause 0.7 s"
                c != null && sessionMs >= c.hardMaxMs -> "hard ${c.hardMaxMs} ms"
                c != null && sessionMs >= c.wordGapAfterMs && quietMs < c.shortPauseMs -> "word gap"
                else -> "short pause"
            }
            if (c != null)
                Log.d(tag, "piece ends ($lastEndReason): $sessionMs ms, speech $speechMs ms, max level ${sessionMaxRms.toInt()}")
            // A full pause starts a new turn, so the early, quicker cuts apply again.
            piecesThisTurn = if (gotPause) 0 else piecesThisTurn + 1
            speechMs = 0
            quietMs = 0
            sessionMs = 0
        }
        return endSegment
    }

    /**
     * Consecutive sessions without text plus setup failures. It sets both retry delays and the
     * onTrouble trigger, and is reset by text or by start.
     */
    private var failures = 0

    private fun nextSession() {
        if (!running) return

        // pipe[0] is the read end given to the recognizer and pipe[1] is the write end used by the
        // mic thread.
        val pipe = runCatching { ParcelFileDescriptor.createPipe() }.getOrNull()
        if (pipe == null) {
            retryLater()
            return
        }
        val recog = runCatching {
            SpeechRecognizer.createSpeechRecognizer(context)
        }.getOrNull()
        if (recog == null) {
            runCatching { pipe[0].close() }
            runCatching { pipe[1].close() }
            retryLater()
            return
        }

        recognizer = recog
        pipeIn = pipe[0]
        val pipeOut = pipe[1]
        // In non-blocking mode the mic thread's write, made while holding lock, returns EAGAIN
        // instead of waiting for the recognizer to read.
        runCatching {
            val fd = pipeOut.fileDescriptor
            val flags = Os.fcntlInt(fd, OsConstants.F_GETFL, 0)
            Os.fcntlInt(fd, OsConstants.F_SETFL, flags or OsConstants.O_NONBLOCK)
        }.onFailure { Log.w(tag, "pipe: non-blocking mode failed: ${it.message}") }

        // Captured by finish, the guard and the listener. finished makes the first of onResults,
        // onError or the guard end the session and the rest do nothing.
        var lastPartial: String? = null
        var finished = false
        var stuckGuard: Runnable? = null
        // Ends this session once and schedules the next one.
        fun finish(result: String?) {
            if (finished) return
            finished = true
            stuckGuard?.let { main.removeCallbacks(it) }
            synchronized(lock) {
                // Clears the shared pipe only if it still belongs to this session, because the mic
                // thread may already have cleared it.
                if (this.pipeOut === pipeOut) {
                    this.pipeOut = null
                    pipeRecognizer = null
                }
            }
            runCatching { pipeOut.close() }
            if (recognizer === recog) {
                recognizer = null
                pipeIn = null
            }
            // Posted, so the recognizer is cancelled and destroyed after the current callback
            // returns.
            cleanup.post { closeRecognizer(recog, pipe[0]) }

            if (!running) return
            val text = result
            if (!text.isNullOrBlank()) {
                failures = 0
                onPhrase(text)
                main.postDelayed({ nextSession() }, NEXT_SESSION_MS)
            } else {
                // The delay is min(3000, 30 + failures * 250): the first failure waits 280 ms, and
                // from the twelfth on it waits 3000 ms. onTrouble fires once, on exactly the tenth
                // failure in a row.
                failures++
                if (failures == TROUBLE_AFTER_FAILURES) {
                    main.post { if (running) onTrouble() }
                }
                main.postDelayed(
                    { nextSession() },
                    minOf(MAX_RETRY_MS, NEXT_SESSION_MS + failures * RETRY_STEP_MS)
                )
            }
        }

        // Only in cutting mode, a guard ends the session with the last partial text if no result
        // arrived within stuckAfterMs.
        cutting?.let { c ->
            sessionMaxRms = 0.0
            val guard = Runnable {
                if (finished || recognizer !== recog) return@Runnable
                Log.d(tag, "a piece gave no text in ${c.stuckAfterMs} ms - ended by force (partial: ${lastPartial?.take(40)})")
                finish(lastPartial)
            }
            stuckGuard = guard
            main.postDelayed(guard, c.stuckAfterMs)
        }

        val listener = object : RecognitionListener {
            override fun onResults(results: Bundle) {
                val best = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                // With no final hypothesis the last partial is used. Blank text counts as a
                // failure in finish.
                val finalText = best ?: lastPartial
                if (cutting != null) Log.d(tag, "piece text ($lastEndReason): ${finalText?.take(60)}")
                finish(finalText)
            }

            override fun onError(error: Int) {
                if (finished || !running) return
                // Speech timeout and no match are not logged, but like any error they end the
                // session with whatever partial text exists.
                if (error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT &&
                    error != SpeechRecognizer.ERROR_NO_MATCH
                ) {
                    Log.d(tag, "recognizer error $error (failures in a row before it: $failures)")
                }
                finish(lastPartial)
            }

            override fun onPartialResults(partialResults: Bundle) {
                val text = partialResults
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                if (!text.isNullOrBlank()) {
                    lastPartial = text
                    onPartial(text)
                }
            }

            // Asks for the final result as soon as the recognizer reports end of speech, without
            // waiting for the pipe to close.
            override fun onEndOfSpeech() {
                if (finished || !running) return
                runCatching { recog.stopListening() }
            }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        }

        recog.setRecognitionListener(listener)

        // Passes the pipe's read end, the preferred language and whether cutting is on.
        val intent = PstnFastSpeechInput.buildIntent(
            pipe[0], language, cutting != null
        )

        val started = runCatching { recog.startListening(intent) }.isSuccess
        // Closes both pipe ends and the recognizer, then retries with a delay that grows with each
        // failure.
        if (!started) {
            runCatching { recog.destroy() }
            runCatching { pipeOut.close() }
            runCatching { pipe[0].close() }
            recognizer = null
            retryLater()
            return
        }
        // Published last, with the counters reset, so the mic thread writes and measures a new
        // piece only after startListening succeeded.
        synchronized(lock) {
            speechMs = 0
            quietMs = 0
            sessionMs = 0
            this.pipeOut = pipeOut
            pipeRecognizer = recog
        }
    }

    /**
     * Each step is wrapped on its own, so a failing cancel still lets destroy and the close run.
     */
    private fun closeRecognizer(recog: SpeechRecognizer, source: ParcelFileDescriptor) {
        runCatching { recog.cancel() }
        runCatching { recog.destroy() }
        runCatching { source.close() }
    }

    /**
     * Waits 200 ms times the failure count, up to 3000 ms: the third failure in a row waits 600
     * ms.
     */
    private fun retryLater() {
        failures++
        if (!running) return
        main.postDelayed(
            { nextSession() },
            minOf(MAX_RETRY_MS, 200L * failures)
        )
    }

    companion object {
        private const val FRAME_BYTES = 960
        /**
         * 8 s at 24000 samples per second and 2 bytes per sample.
         */
        private const val MAX_PENDING_BYTES = 8000 * 24000 * 2 / 1000
        private const val MIN_PHRASE_SPEECH_MS = 250
        private const val PHRASE_END_SILENCE_MS = 700
        private const val PHRASE_MAX_MS = 15000
        private const val MIN_SPEECH_RMS = 500.0
        private const val NEXT_SESSION_MS = 30L
        private const val RETRY_STEP_MS = 250L
        private const val MAX_RETRY_MS = 3000L
        private const val TROUBLE_AFTER_FAILURES = 10
    }
}
