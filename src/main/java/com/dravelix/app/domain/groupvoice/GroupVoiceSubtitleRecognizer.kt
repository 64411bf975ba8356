/*
 * Turns one 16-bit mono PCM recording into one subtitle line by running a chain of
 * speech-recognizer sessions on the main thread. Each session reads audio from a pipe that a
 * background thread fills at real-time pace. recognizeRecording posts the first segment to the
 * main looper. recognizeSegment adds each session's text to a shared builder, then starts the next
 * session at the offset the feeder had reached. The chain stops when all bytes are fed, when a
 * session makes no progress, or after six sessions; the trimmed text then goes to onUtterance if
 * it is not blank.
 */
package com.dravelix.app.domain.groupvoice

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

import com.dravelix.app.domain.speech.SpeechLanguageResolver

import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Turns PCM recordings into subtitle lines by feeding short chunks to [SpeechRecognizer],
 * chaining further sessions while unfed audio remains.
 */
class GroupVoiceSubtitleRecognizer(
    private val context: Context,
    private val onUtterance: (speakerId: String, text: String) -> Unit
) {
    private val tag = "GroupVoiceSubtitles"
    /**
     * Recognizer creation and every segment start run through this main-thread handler, because
     * SpeechRecognizer must be used from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun recognizeRecording(
        speakerId: String,
        pcm: ByteArray,
        preferredLanguage: String? = null
    ) {
        mainHandler.post {
            recognizeSegment(
                speakerId = speakerId,
                pcm = pcm,
                startOffset = 0,
                accumulated = StringBuilder(),
                segmentsSoFar = 0,
                preferredLanguage = preferredLanguage
            )
        }
    }

    private fun recognizeSegment(
        speakerId: String,
        pcm: ByteArray,
        startOffset: Int,
        accumulated: StringBuilder,
        segmentsSoFar: Int,
        preferredLanguage: String?
    ) {
        // For an empty recording this exits at once, and nothing is emitted because the builder is
        // empty. Audio left after the sixth session is never transcribed.
        if (startOffset >= pcm.size || segmentsSoFar >= MAX_CHAINED_SEGMENTS) {
            val text = accumulated.toString().trim()
            if (text.isNotBlank()) {
                onUtterance(speakerId, text)
            }
            return
        }
        startOnMainThread(speakerId, pcm, startOffset, preferredLanguage) { nextOffset, segmentText ->
            if (!segmentText.isNullOrBlank()) {
                // A single space joins the text of consecutive sessions, with none before the
                // first.
                if (accumulated.isNotEmpty()) {
                    accumulated.append(' ')
                }
                accumulated.append(segmentText)
            }
            // No progress means the feeder wrote nothing in this session, for example after a
            // failed first write or a creation failure. Stopping here keeps the chain from
            // retrying the same offset forever.
            if (nextOffset <= startOffset) {
                val text = accumulated.toString().trim()
                if (text.isNotBlank()) {
                    onUtterance(speakerId, text)
                }
            } else {
                // The recursion runs inside a recognizer callback on the main thread, and
                // segmentsSoFar limits its depth.
                recognizeSegment(
                    speakerId = speakerId,
                    pcm = pcm,
                    startOffset = nextOffset,
                    accumulated = accumulated,
                    segmentsSoFar = segmentsSoFar + 1,
                    preferredLanguage = preferredLanguage
                )
            }
        }
    }

    private fun startOnMainThread(
        speakerId: String,
        pcm: ByteArray,
        startOffset: Int,
        preferredLanguage: String?,
        onSegmentDone: (fedUpTo: Int, text: String?) -> Unit
    ) {
        val recognizer = try {
            SpeechRecognizer.createSpeechRecognizer(context)
        } catch (e: Exception) {
            Log.w(tag, "Could not create SpeechRecognizer: ${e.message}")
            // Reporting no progress ends the chain, so text from earlier segments of this recording
            // is still emitted.
            onSegmentDone(startOffset, null)
            return
        }

        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (e: IOException) {
            Log.w(tag, "Could not create audio pipe: ${e.message}")
            recognizer.destroy()
            return
        }
        val readEnd = pipe[0]
        val writeEnd = pipe[1]
        // Closing this stream also closes the pipe's write end, which the recognizer reads as end
        // of audio.
        val outputStream = ParcelFileDescriptor.AutoCloseOutputStream(writeEnd)

        // These flags are only touched from the main thread. settled makes sure onSegmentDone
        // fires once per session even if onError follows onResults.
        var settled = false
        var destroyed = false
        var lastPartialText: String? = null
        // The feeder thread writes this value and the main-thread callback reads it. The next
        // session resumes at whatever offset the feeder has reached when results or an error
        // arrive.
        val fedUpTo = AtomicInteger(startOffset)

        fun finishSegment(text: String?) {
            if (settled) return
            settled = true
            onSegmentDone(fedUpTo.get(), text)
        }

        fun destroyOnce() {
            if (destroyed) return
            destroyed = true
            try {
                recognizer.destroy()
            } catch (_: Throwable) {
                // ignore
            }
            // Closing the read end makes the feeder's next write fail, which ends its loop.
            runCatching { readEnd.close() }
        }

        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                Log.d(tag, "GV_SUBTITLE_READY speaker=$speakerId")
            }

            override fun onBeginningOfSpeech() {
                Log.d(tag, "GV_SUBTITLE_BEGIN_OF_SPEECH speaker=$speakerId")
            }

            override fun onRmsChanged(rmsdB: Float) = Unit

            override fun onBufferReceived(buffer: ByteArray?) = Unit

            override fun onEndOfSpeech() {
                Log.d(tag, "GV_SUBTITLE_END_OF_SPEECH speaker=$speakerId")
                try {
                    // Stopping at end of speech prompts the recognizer to deliver final results
                    // for what it has heard.
                    recognizer.stopListening()
                } catch (_: Throwable) {
                    // ignore
                }
            }

            override fun onError(error: Int) {
                Log.d(tag, "GV_SUBTITLE_ERROR speaker=$speakerId code=$error lastPartial=$lastPartialText")
                // On any error the last non-blank partial result is kept, so recognized speech is
                // not lost.
                finishSegment(lastPartialText)
                destroyOnce()
            }

            override fun onResults(results: Bundle) {
                val all = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                Log.d(tag, "GV_SUBTITLE_ONRESULTS speaker=$speakerId all=$all")
                // The first hypothesis in the list is used. A missing or empty list falls back to
                // the last partial result.
                val text = all?.firstOrNull() ?: lastPartialText
                finishSegment(text)
                destroyOnce()
            }

            override fun onPartialResults(partialResults: Bundle) {
                val all = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                Log.d(tag, "GV_SUBTITLE_PARTIAL speaker=$speakerId all=$all")
                val t = all?.firstOrNull()
                if (!t.isNullOrBlank()) {
                    // Only non-blank partials replace the saved text, so a later empty partial
                    // cannot erase earlier text.
                    lastPartialText = t
                }
            }

            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })

        // A null or blank preferred language falls back to the device's default locale tag.
        val language = preferredLanguage
            ?.takeIf { it.isNotBlank() }
            ?.let { SpeechLanguageResolver.resolveBcp47(it) }
            ?: Locale.getDefault().toLanguageTag()

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // Passing the read end as the audio source makes the recognizer read PCM from the pipe
            // instead of the microphone.
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readEnd)
            putExtra(
                RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                AudioFormat.ENCODING_PCM_16BIT
            )
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, SUBTITLE_SAMPLE_RATE)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            putExtra("android.speech.extra.ENABLE_LANGUAGE_SWITCH", "quick_response")
            putExtra(
                "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
                3_000
            )
            putExtra(
                "android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",
                2_000
            )
            putExtra(
                "android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS",
                15_000
            )
            // The resolved language goes first, and distinct() drops it from the candidate list if
            // it is already there.
            putStringArrayListExtra(
                "android.speech.extra.LANGUAGE_SWITCH_ALLOWED_LANGUAGES",
                ArrayList(
                    (listOf(language) + SpeechLanguageResolver.BROAD_LANGUAGE_CANDIDATES)
                        .distinct()
                )
            )
        }

        val startError = runCatching { recognizer.startListening(intent) }.exceptionOrNull()
        if (startError != null) {
            Log.w(tag, "startListening failed: ${startError.message}")
            // The feeder never starts on this path, so fedUpTo still equals startOffset and
            // reporting it ends the chain.
            runCatching { outputStream.close() }
            finishSegment(null)
            destroyOnce()
            return
        }

        Thread(
            {
                var offset = startOffset
                while (offset < pcm.size) {
                    // Each chunk is 960 bytes, which is 20 ms of audio. A one-second recording of
                    // 48,000 bytes therefore takes 50 writes, about one second in all.
                    val end = minOf(offset + SUBTITLE_CHUNK_BYTES, pcm.size)
                    val ok = runCatching { outputStream.write(pcm, offset, end - offset) }.isSuccess
                    if (!ok) break
                    // The offset advances only after a successful write, so it counts bytes
                    // actually handed to the pipe.
                    fedUpTo.set(end)
                    runCatching { Thread.sleep(SUBTITLE_CHUNK_MS) }
                    offset = end
                }
                // Closing the write end signals end of audio; the recognizer may still deliver results or errors.
                runCatching { outputStream.close() }
            },
            "GroupVoiceSubtitleFeeder"
        ).start()
    }

    companion object {
        /**
         * At most six sessions run for one recording.
         */
        private const val MAX_CHAINED_SEGMENTS = 6
        const val SUBTITLE_SAMPLE_RATE = 24_000
        private const val SUBTITLE_CHUNK_MS = 20L
        /**
         * 24,000 samples per second times 2 bytes, divided by 50, gives 960 bytes per 20 ms chunk.
         */
        private const val SUBTITLE_CHUNK_BYTES = SUBTITLE_SAMPLE_RATE * 2 / 50

        /**
         * The pipe audio-source extras were added in API level 33, so older devices report no
         * support. An exception from the availability check also counts as unsupported.
         */
        fun isSupported(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return false
            }
            return try {
                SpeechRecognizer.isRecognitionAvailable(context)
            } catch (e: Exception) {
                false
            }
        }
    }
}
