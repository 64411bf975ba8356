/*
 * Receives translation-session callbacks and turns them into UI work on the main thread. Chat
 * lines go into the shared text buffer. The first translated line after a target language is set
 * is spoken locally and followed by a tone. A disconnect updates the status text. State arrives in
 * Ref holders, so changes made elsewhere, such as closing, are seen here.
 */
package com.dravelix.app.ui.chat

import android.media.ToneGenerator
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.text.SpannableStringBuilder
import android.widget.TextView
import com.dravelix.app.domain.PstnTranslationAudioListener
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import org.json.JSONObject

/** Añade las frases al texto, pronuncia la traducción localmente y avisa de la desconexión. */
private class SelfTranslationAudioListener(
    private val main: Handler,
    private val closed: BooleanRef,
    private val statusText: TextView,
    private val phraseTargetIso: ObjectRef<String?>,
    private val textBuilder: SpannableStringBuilder,
    private val textWindow: TextView,
    private val localTts: ObjectRef<TextToSpeech?>,
    private val lastLocal: ObjectRef<Pair<String, String>?>,
    private val tone: ObjectRef<ToneGenerator?>,
) : PstnTranslationAudioListener {
    override fun onSubtitle(text: String) {}

    override fun onChatLine(speakerId: String?, speakerName: String?, text: String) {
        main.post {
            // The check runs inside the posted block rather than before posting, since the session
            // may close before the main thread runs it.
            if (closed.element) return@post
            SelfTranslationDialog.appendPhrase(
                textBuilder,
                textWindow,
                speakerId == "self-original",
                text,
            )
            val targetIso = phraseTargetIso.element
            if (speakerId == "self-translation" && targetIso != null) {
                // The target is consumed on use, so one translation is spoken per target set;
                // later self-translation lines are only appended until it is set again.
                phraseTargetIso.element = null
                SelfTranslationDialog.speakLocal(localTts, lastLocal, text, targetIso)
                SelfTranslationDialog.playDoneTone(tone)
            }
        }
    }

    override fun onChatMessage(text: String) {}

    override fun onControl(message: JSONObject) {}

    override fun onTranslationDone() {
        main.post {
            if (!closed.element) SelfTranslationDialog.playDoneTone(tone)
        }
    }

    override fun onDisconnected() {
        main.post {
            if (!closed.element) statusText.text = "Connection lost"
        }
    }

    override fun onError(message: String) {}
}
