package com.dravelix.app.domain.telephony

import android.content.Context
import android.content.Intent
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
import android.util.Log
import com.dravelix.app.domain.speech.SpeechLanguageResolver
import java.util.Locale
import kotlin.math.max

/**
 * Fast-path caller speech recognition for a PSTN call using Android's [SpeechRecognizer].
 *
 * Caller mic PCM (PCM16 mono 24 kHz) is pushed into a pipe that the recognizer reads
 * as its audio source (EXTRA_AUDIO_SOURCE), so the recognizer does not open the mic itself.
 */
class PstnFastSpeechInput(private val context: Context) {

    private val tag = "PstnFastSpeech"
    private val main = Handler(Looper.getMainLooper())

    private var recognizer: SpeechRecognizer? = null
    private var record: AudioRecord? = null
    private var pipeOut: ParcelFileDescriptor.AutoCloseOutputStream? = null
    private var pipeIn: ParcelFileDescriptor? = null
    @Volatile private var feeding = false
    private var feederOwnsRecord = false
    private var finishNow: ((String?) -> Unit)? = null
    internal var lastPartialText: String? = null
        private set

    val isListening: Boolean get() = recognizer != null

    /**
     * Start a listening session.
     *
     * Contract: returns `false` SYNCHRONOUSLY (and fires nothing) when the fast path can't
     * start at all — e.g. API < 33, recognizer unavailable, AudioRecord/pipe/recognizer
     * creation failed, or recording/listening could not start. Returns `true` once the
     * session is underway; after that at most one of [onFinal] / [onError] fires (never both).
     *
     * @param preferredLanguage raw code ("it", "en", …) or null for the device default.
     */
    fun start(
        preferredLanguage: String?,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: () -> Unit,
    ): Boolean {
        // A second call while a session is active returns true without registering the new
        // callbacks, so only the first session's callbacks fire.
        if (recognizer != null) return true
        // The recognizer can only read audio from a file descriptor (EXTRA_AUDIO_SOURCE) from API
        // 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (!SpeechRecognizer.isRecognitionAvailable(context)) return false

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer holds at least 8 frames: 8 × 960 = 7680 bytes, about 160 ms of audio.
        val rec = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minBuf, FRAME_BYTES * 8),
            )
        }.getOrNull() ?: return false
        // A constructed AudioRecord can still be uninitialized, and its native resources must be
        // released.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return false
        }

        val pipe = runCatching { ParcelFileDescriptor.createPipe() }.getOrNull()
        if (pipe == null) {
            rec.release()
            return false
        }
        // The recognizer reads from pipe[0], and the feeder thread writes to pipe[1]. Closing the
        // stream also closes that descriptor.
        val readSide = pipe[0]
        val writeSide = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])

        val rec2 = runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
        if (rec2 == null) {
            rec.release()
            runCatching { writeSide.close() }
            runCatching { readSide.close() }
            return false
        }

        // Fields are set before anything can fail so that cleanUp() releases every resource
        // created above.
        recognizer = rec2
        record = rec
        pipeOut = writeSide
        pipeIn = readSide
        var lastPartial: String? = null
        lastPartialText = null

        // This is per session, so at most one of onFinal or onError fires. A late onResults,
        // onError or failsafe after settling does nothing.
        var finished = false
        fun finish(text: String?) {
            if (finished) return
            finished = true
            finishNow = null
            // Drops the pending release() timers so they cannot touch a later session.
            main.removeCallbacksAndMessages(null)
            cleanUp()
            // An empty or blank result is reported as an error, never as an empty final.
            if (text.isNullOrBlank()) onError() else onFinal(text)
        }
        // Lets the release() failsafe settle this session. stop() clears it so that nothing fires.
        finishNow = { text -> finish(text) }

        rec2.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(partialResults: Bundle) {
                val text = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                if (!text.isNullOrBlank()) {
                    lastPartial = text
                    lastPartialText = text
                    onPartial(text)
                }
            }

            override fun onResults(results: Bundle) {
                val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull() ?: lastPartial
                finish(text)
            }

            override fun onError(error: Int) {
                Log.d(tag, "recognizer error $error lastPartial=$lastPartial")
                // An error after some speech still delivers the last partial as the final.
                finish(lastPartial)
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        val intent = buildIntent(readSide, preferredLanguage, true)

        // If recording fails, feederOwnsRecord is still false, so cleanUp() releases the
        // AudioRecord itself.
        val started = runCatching { rec.startRecording() }.isSuccess
        if (!started) {
            cleanUp()
            return false
        }
        // Set before the thread starts so its loop does not exit immediately.
        feeding = true
        // Feed caller mic PCM into the pipe. This thread does the final stop()+release()
        // of the AudioRecord once its read loop ends.
        Thread(
            {
                val buf = ByteArray(FRAME_BYTES)
                while (feeding) {
                    val read = runCatching { rec.read(buf, 0, buf.size) }.getOrDefault(-1)
                    // Negative values are AudioRecord error codes or a thrown read, which ends the
                    // feed.
                    if (read < 0) break
                    if (read == 0) continue
                    val wroteOk = runCatching { writeSide.write(buf, 0, read) }.isSuccess
                    // Writing fails once either end of the pipe is closed, by release() or
                    // cleanUp(). That ends the thread.
                    if (!wroteOk) break
                }
                runCatching { rec.stop() }
                runCatching { rec.release() }
            },
            "pstn-fast-mic",
        ).start()
        // From here on, cleanUp() only stops the AudioRecord, and the feeder thread releases it.
        feederOwnsRecord = true

        // On failure the feeder is already running. cleanUp() stops it, and the thread releases
        // the AudioRecord.
        val startErr = runCatching { rec2.startListening(intent) }.exceptionOrNull()
        if (startErr != null) {
            Log.w(tag, "startListening failed: ${startErr.message}")
            cleanUp()
            return false
        }
        return true
    }

    /** Push-to-talk release: stop the mic feed; recognizer settles to final. */
    fun release() {
        val rec = recognizer ?: return
        // Order: stop listening, then at 600 ms close the pipe, then at 1500 ms force a final if
        // none has arrived.
        runCatching { rec.stopListening() }
        // Give the recognizer a moment to emit final, then stop feeding.
        main.postDelayed({
            // Closing the write side gives the recognizer end-of-stream and ends the feeder's
            // write loop.
            feeding = false
            pipeOut?.let { runCatching { it.close() } }
            pipeOut = null
        }, 600L)
        // Hard failsafe: if no onResults arrives, settle with last partial.
        main.postDelayed({ finishNow?.invoke(lastPartialText) }, 1500L)
    }

    fun stop() {
        // Cleared first, so no pending failsafe can report. stop() never fires onFinal or onError.
        finishNow = null
        main.removeCallbacksAndMessages(null)
        recognizer?.let { runCatching { it.cancel() } }
        cleanUp()
    }

    /**
     * Releases the mic, pipe and recognizer. If the feeder thread owns the AudioRecord it
     * is responsible for the final release when it exits its read loop; otherwise (no
     * feeder ever started) it is released here. Idempotent.
     */
    private fun cleanUp() {
        feeding = false
        record?.let { r ->
            runCatching { r.stop() }
            if (!feederOwnsRecord) {
                runCatching { r.release() }
            }
        }
        record = null
        // Reset so the next session starts without a feeder owning the AudioRecord.
        feederOwnsRecord = false
        pipeOut?.let { runCatching { it.close() } }
        pipeOut = null
        pipeIn?.let { runCatching { it.close() } }
        pipeIn = null
        recognizer?.let { runCatching { it.destroy() } }
        recognizer = null
    }

    companion object {
        const val SAMPLE_RATE = 24000
        /**
         * 24000 samples/s × 0.02 s = 480 samples × 2 bytes = 960.
         */
        private const val FRAME_BYTES = 960  // ~20 ms of 24 kHz PCM16 mono

        /**
         * Builds the recognizer intent reading PCM from [readSide]. With [pushToTalk] the
         * silence windows are long so the turn ends on release rather than on a pause.
         */
        fun buildIntent(readSide: ParcelFileDescriptor, preferredLanguage: String?, pushToTalk: Boolean): Intent {
            // A blank code is treated like null and uses the device default locale.
            val lang = preferredLanguage
                ?.takeIf { it.isNotBlank() }
                ?.let { SpeechLanguageResolver.resolveBcp47(it) }
                ?: Locale.getDefault().toLanguageTag()
            val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
            intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true)
            intent.putExtra("android.speech.extra.LANGUAGE", lang)
            intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_SWITCH", "quick_response")
            intent.putStringArrayListExtra(
                "android.speech.extra.LANGUAGE_SWITCH_ALLOWED_LANGUAGES",
                ArrayList((listOf(lang) + SpeechLanguageResolver.BROAD_LANGUAGE_CANDIDATES).distinct()),
            )
            // These four extras must match the AudioRecord settings (PCM16, 24 kHz, mono), or the
            // recognizer misreads the stream.
            intent.putExtra("android.speech.extra.AUDIO_SOURCE", readSide)
            intent.putExtra("android.speech.extra.AUDIO_SOURCE_ENCODING", AudioFormat.ENCODING_PCM_16BIT)
            intent.putExtra("android.speech.extra.AUDIO_SOURCE_SAMPLING_RATE", SAMPLE_RATE)
            intent.putExtra("android.speech.extra.AUDIO_SOURCE_CHANNEL_COUNT", 1)
            if (pushToTalk) {
                // Windows of 30 s mean the turn ends on release(), not on a pause.
                intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 30000)
                intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 30000)
                intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 30000)
                return intent
            }
            // Hands-free mode ends the turn after about 0.5–0.7 s of silence.
            intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 700)
            intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 500)
            return intent
        }
    }
}
