/*
 * Runs the startup of a self-translation session: it loads the offered languages, fills both
 * spinners, picks the first selections, then asks the server to start a session. Every piece of
 * state is shared with the caller through Ref holders, so the language list, session id, timer
 * start and audio engine are written into them rather than returned. After each suspending network
 * call the closed flag is checked, so nothing more happens once the dialog has been closed in the
 * meantime. Each failure path passes the shared refs to SelfTranslationDialog.showClose and stops.
 * On success, an audio engine is built only when an auth token exists, and languages are applied
 * last.
 */
package com.dravelix.app.ui.chat

import android.app.AlertDialog
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SelfTranslationStartRequest

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class SelfTranslationSessionStart(
    private val closed: Ref.BooleanRef,
    private val context: Context,
    private val languages: Ref.ObjectRef<List<LanguageOption>>,
    private val ownSpinner: Spinner,
    private val targetSpinner: Spinner,
    private val fragment: Fragment,
    private val sessionId: Ref.ObjectRef<String?>,
    private val timerStartedAt: Ref.LongRef,
    private val timerTick: SelfTranslationDialogShowTimerTick,
    private val session: SessionManager,
    private val engine: Ref.ObjectRef<PstnTranslationAudioEngine?>,
    private val api: ApiService,
    private val main: Handler,
    private val input: Ref.ObjectRef<PstnFastSpeechInput?>,
    private val tone: Ref.ObjectRef<ToneGenerator?>,
    private val localTts: Ref.ObjectRef<TextToSpeech?>,
    private val dialog: AlertDialog,
    private val isPhone: Boolean,
    private val userId: String,
    private val peerId: String,
    private val statusText: TextView,
    private val phraseTargetIso: Ref.ObjectRef<String>,
    private val text: SpannableStringBuilder,
    private val textWindow: TextView,
    private val lastLocal: Ref.ObjectRef<kotlin.Pair<String, String>?>,
    private val baseGain: Ref.DoubleRef,
    private val zeroLevel: Runnable,
    private val meterTrack: View,
    private val levelBar: View,
    private val volumeSeek: SeekBar,
    private val volumeValue: TextView,
    private val maxIndex: Int,
    private val audio: AudioManager,
    private val leftIso: Ref.ObjectRef<String>,
    private val rightIso: Ref.ObjectRef<String>,
    private val reversed: Ref.BooleanRef,
    private val talkCode: TextView,
    private val reverseCode: TextView,
    private val talkButton: ImageButton,
    private val listening: Ref.BooleanRef,
    private val phraseReverse: Ref.ObjectRef<Boolean>,
    private val reverseButton: ImageButton,
) {
    // It shows Toasts and touches views directly after suspending, so it must resume on the main
    // thread.
    suspend fun run() {
        // An exception, a non-2xx response or a null body all collapse to an empty list.
        val selected = runCatching { api.getLanguages() }.getOrNull()
            ?.takeIf { it.isSuccessful }
            ?.body()
            .orEmpty()
        if (closed.element) return
        // With no languages, the languages ref keeps its old value and the session is never
        // requested.
        if (selected.isEmpty()) {
            Toast.makeText(context, "Languages are not available", Toast.LENGTH_SHORT).show()
            SelfTranslationDialog.showClose(
                closed,
                main,
                timerTick,
                input,
                engine,
                tone,
                localTts,
                sessionId,
                dialog,
                api
            )
            return
        }
        languages.element = selected
        val labels = selected.map { it.name }
        // One adapter serves both spinners, so a spinner position is the same as the index into
        // selected.
        val adapter = SelfTranslationLanguageAdapter(context, isPhone, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        ownSpinner.adapter = adapter
        targetSpinner.adapter = adapter
        // Saved choices are keyed per user, for example "own_42" and "target_42" when userId is
        // "42".
        val preferences =
            context.getSharedPreferences("self_translation", Context.MODE_PRIVATE)
        // If the profile call fails, profile is null and the profile-language lookup compares each
        // code with null.
        val profile = runCatching { api.getProfile() }.getOrNull()
            ?.takeIf { it.isSuccessful }
            ?.body()
        val savedOwn = preferences.getString("own_$userId", null)
        val savedTarget = preferences.getString("target_$userId", null)
        // indexOfFirst gives -1 when no offered language has the saved code. For example, if "fr"
        // was saved but is no longer offered, hasSaved is false and both selections fall back.
        val savedOwnIndex = selected.indexOfFirst { it.code == savedOwn }
        val savedTargetIndex = selected.indexOfFirst { it.code == savedTarget }
        // The saved pair is used only when both languages are still offered;
        // otherwise fall back to the profile language and English.
        val hasSaved = savedOwnIndex >= 0 && savedTargetIndex >= 0
        val ownIndex = if (hasSaved) savedOwnIndex
            else selected.indexOfFirst { it.code == profile?.languageCode }
        val targetIndex = if (hasSaved) savedTargetIndex
            else selected.indexOfFirst { it.name.equals("English", ignoreCase = true) }
        // An index of -1 leaves the spinner on whatever item it already shows.
        if (ownIndex >= 0) ownSpinner.setSelection(ownIndex)
        if (targetIndex >= 0) targetSpinner.setSelection(targetIndex)
        val start = runCatching {
            api.startSelfTranslation(SelfTranslationStartRequest(peerId))
        }.getOrNull()
        if (closed.element) return
        // A 402 reply closes through showClose first and then opens the upgrade dialog with the
        // "translation_balance" key.
        if (start?.code() == 402) {
            SelfTranslationDialog.showClose(
                closed,
                main,
                timerTick,
                input,
                engine,
                tone,
                localTts,
                sessionId,
                dialog,
                api
            )
            PremiumUpgradeDialog.show(fragment, "translation_balance")
            return
        }
        // A null start, from a thrown exception, also lands here. The error body is read as JSON
        // and its "error" field is shown, falling back to the generic message when the body is
        // absent, unparsable or blank.
        if (start?.isSuccessful != true) {
            val errorMessage = start
                ?.errorBody()
                ?.string()
                ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
                ?.takeIf { it.isNotBlank() }
                ?: "Self translation is not available"
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
            SelfTranslationDialog.showClose(
                closed,
                main,
                timerTick,
                input,
                engine,
                tone,
                localTts,
                sessionId,
                dialog,
                api
            )
            return
        }
        val started = start.body()!!
        // The session id is stored before the timer starts, so later steps such as
        // showApplyLanguages can read it.
        sessionId.element = started.sessionId
        // timerStartedAt is set before the first tick, so the tick measures elapsed time from this
        // moment.
        timerStartedAt.element = System.currentTimeMillis()
        timerTick.run()

        val token = session.getAuthToken()
        // Without a token no engine is created and volume is not applied, but languages are still
        // applied below.
        if (token != null) {
            engine.element = PstnTranslationAudioEngine(
                RetrofitClient.baseUrl(),
                token,
                started.sessionId,
                SelfTranslationAudioListener(
                    main,
                    closed,
                    statusText,
                    phraseTargetIso,
                    text,
                    textWindow,
                    localTts,
                    lastLocal,
                    tone
                ),
                "/ws/internal-fast-audio",
                "callId",
                false
            ).also {
                // A loudness boost of 1300 millibels equals 13 dB.
                it.setTargetSpeechRms(4_800.0)
                it.setLoudnessBoostMillibels(1_300)
                // translatedGain is read after both settings and before start, giving
                // showApplyVolume a base value to scale.
                baseGain.element = it.translatedGain
                // Level callbacks are posted to the main thread. Each one cancels and re-posts
                // zeroLevel 250 ms later, so zeroLevel runs only after 250 ms pass with no new
                // level.
                it.setOnPlaybackLevel { value ->
                    main.post {
                        if (closed.element) return@post
                        SelfTranslationDialog.showSetLevel(meterTrack, levelBar, value)
                        main.removeCallbacks(zeroLevel)
                        main.postDelayed(zeroLevel, 250L)
                    }
                }
                it.setAudioPlaybackEnabled(true)
                it.start()
            }
            // This runs only after the engine ref is filled, so the volume is applied to the new
            // engine.
            SelfTranslationDialog.showApplyVolume(
                volumeSeek,
                volumeValue,
                maxIndex,
                audio,
                engine,
                baseGain
            )
        }
        // Languages are applied last, once the session id and any engine are in place.
        SelfTranslationDialog.showApplyLanguages(
            sessionId,
            languages,
            ownSpinner,
            targetSpinner,
            fragment,
            closed,
            leftIso,
            rightIso,
            statusText,
            api,
            reversed,
            talkCode,
            reverseCode,
            talkButton,
            listening,
            phraseReverse,
            reverseButton
        )
    }
}
