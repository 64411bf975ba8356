/*
 * Wraps the platform SpeechRecognizer to dictate chat input. The constructor creates a recognizer
 * only when recognition is available. start() installs a listener that passes the top partial and
 * final hypotheses to the caller's callbacks, then launches recognition in a language taken from
 * the preferred code or the device locale. isListening turns true in start and false on a result,
 * an error, a failed launch, stop or destroy.
 */
package com.dravelix.app.domain.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.dravelix.app.domain.speech.SpeechLanguageResolver
import java.util.Locale

class ChatVoiceInputRecognizer(context: Context) {

    /**
     * Null when the device has no recognition service. start then reports onError at once, and
     * stop and destroy do nothing because of the safe calls.
     */
    private val recognizer: SpeechRecognizer? =
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context)
        } else {
            null
        }

    var isListening = false
        private set

    fun start(
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: () -> Unit,
        preferredLanguage: String? = null,
    ) {
        // Kept as a local non-null reference so the listener can call stopListening on it in
        // onEndOfSpeech.
        val rec = recognizer
        if (rec == null) {
            onError()
            return
        }

        isListening = true

        rec.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) {
                isListening = false
                // Only the first hypothesis is used. A missing list or a blank string counts as
                // failure, so each result ends in exactly one of onFinal or onError.
                val bestResult = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (!bestResult.isNullOrBlank()) {
                    onFinal(bestResult)
                } else {
                    onError()
                }
            }

            // The platform error code is dropped, so callers get the same onError for every kind
            // of failure.
            override fun onError(error: Int) {
                isListening = false
                onError()
            }

            // isListening is left unchanged here because a final result or an error is still to
            // come.
            override fun onPartialResults(partialResults: Bundle) {
                val partial = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                if (!partial.isNullOrBlank()) {
                    onPartial(partial)
                }
            }

            override fun onReadyForSpeech(p0: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(p0: Float) = Unit
            override fun onBufferReceived(p0: ByteArray?) = Unit
            // Ends capture once the speaker stops, so results can arrive; any exception is
            // swallowed.
            override fun onEndOfSpeech() {
                runCatching { rec.stopListening() }
            }

            override fun onEvent(p0: Int, p1: Bundle?) = Unit
        })

        // A null or blank code, such as "  ", falls back to the device locale's tag.
        val locale = preferredLanguage
            ?.takeIf { it.isNotBlank() }
            ?.let(SpeechLanguageResolver::resolveBcp47)
            ?: Locale.getDefault().toLanguageTag()

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            // Without this extra, onPartialResults would not deliver interim text to onPartial.
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
            putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "quick_response")
            // The chosen tag goes first. distinct() keeps a single copy if it is also among the
            // candidates.
            putStringArrayListExtra(
                RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES,
                ArrayList((listOf(locale) + SpeechLanguageResolver.BROAD_LANGUAGE_CANDIDATES).distinct())
            )
        }

        // isListening was already set true, so a throwing launch must clear it and report onError.
        runCatching { rec.startListening(intent) }
            .onFailure {
                isListening = false
                onError()
            }
    }

    /**
     * Clears the flag immediately, but stopListening may still make the recognizer deliver a final
     * result to the installed listener.
     */
    fun stop() {
        isListening = false
        runCatching { recognizer?.stopListening() }
    }

    fun destroy() {
        isListening = false
        runCatching { recognizer?.destroy() }
    }

    companion object {
        /**
         * Uses the same availability check as the constructor, so callers can test for support
         * before creating an instance.
         */
        fun isSupported(context: Context): Boolean {
            return SpeechRecognizer.isRecognitionAvailable(context)
        }

        fun isValidLanguageTag(code: String?): Boolean {
            return SpeechLanguageResolver.isValidLanguageTag(code)
        }
    }
}
