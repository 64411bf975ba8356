/*
 * Builds and runs a modal push-to-talk translation dialog for a fragment. show() inflates the
 * layout, rearranges it on narrow screens, then wires local closures around shared mutable state:
 * the session id, the ISO code for each side, the press and listening flags, and two engines. A
 * coroutine loads the languages and opens a server session. When that succeeds, the spinners are
 * restored from per-user preferences, the language pair is sent, and an audio engine streams
 * transcript lines and translated audio back. A talk press starts speech recognition in that
 * side's language and sends each recognized phrase to the server; closeSession tears all of this
 * down, guarded by a single closed flag.
 */
package com.dravelix.app.ui.chat

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.LocalTts
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.PstnTranslationAudioListener
import com.dravelix.app.domain.VoiceSourcePref
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SelfTranslationLanguagesRequest
import com.dravelix.app.network.SelfTranslationStartRequest
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Push-to-talk self-translation: pick your own and the target language, hold a
 * talk button (or a volume key) and speak; the transcript shows both sides.
 */
object SelfTranslationDialog {

    /**
     * Name of the SharedPreferences file that holds per-user language choices under the keys
     * "own_<userId>" and "target_<userId>", written by the save button and read when the session
     * starts.
     */
    private const val PREFS = "self_translation"

    /**
     * peerId goes unchanged into the start request and may be null. ensureMic receives a
     * continuation; every call here passes an empty one, both when the dialog opens and when a
     * press finds RECORD_AUDIO not granted.
     */
    fun show(fragment: Fragment, peerId: String?, ensureMic: (() -> Unit) -> Unit) {
        val ctx = fragment.requireContext()
        val api = RetrofitClient.create()
        val session = SessionManager(ctx)
        val mainHandler = Handler(Looper.getMainLooper())

        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_self_translation, null)
        // No tap-outside/back dismissal; only the Close button dismisses.
        val dialog = AlertDialog.Builder(ctx).setView(view).setCancelable(false).create()
        // A transparent window background leaves only the layout's own backgrounds visible around
        // the dialog content.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val ownSp = view.findViewById<Spinner>(R.id.selfOwnLanguageSpinner)
        val targetSp = view.findViewById<Spinner>(R.id.selfTargetLanguageSpinner)
        val saveButton = view.findViewById<View>(R.id.selfSaveLanguagesButton)
        // ScrollingMovementMethod lets the transcript scroll inside its fixed height; appendPhrase
        // also scrolls it to the newest line.
        val windowView = view.findViewById<TextView>(R.id.selfTextWindow).apply {
            movementMethod = ScrollingMovementMethod()
        }
        // Save button: drawable background as-is, no tint.
        saveButton.backgroundTintList = null
        val talkButton = view.findViewById<ImageButton>(R.id.selfTalkButton)
        val reverseButton = view.findViewById<ImageButton>(R.id.selfReverseButton)
        val talkCodeView = view.findViewById<TextView>(R.id.selfTalkCode)
        val reverseCodeView = view.findViewById<TextView>(R.id.selfReverseCode)
        val statusText = view.findViewById<TextView>(R.id.selfStatusText)
        val talkRow = view.findViewById<LinearLayout>(R.id.selfTalkRow)

        // Narrow screens (smallestWidth < 600dp): stack the talk row vertically and
        // move the reverse and replay buttons into the buttons row.
        val isPhoneWidth =
            ctx.resources.configuration.smallestScreenWidthDp < 600
        // Everything in this block only moves and resizes existing views; no listeners depend on
        // it, so wide screens simply keep the XML arrangement.
        if (isPhoneWidth) {
            // Density converts dp to pixels; for example, 84dp at density 2.75 gives 231px.
            val d = ctx.resources.displayMetrics.density
            talkRow.orientation = LinearLayout.VERTICAL
            // Volume block goes to the top of the talk column.
            val volBlock = view.findViewById<View>(R.id.selfVolumeBlock)
            // A view can have only one parent, so each move removes the view before adding it
            // again; adding at index 0 puts the volume block first in the now vertical row.
            talkRow.removeView(volBlock)
            talkRow.addView(volBlock, 0)
            val revFrame = view.findViewById<View>(R.id.selfReverseFrame)
            talkRow.removeView(revFrame)
            val buttonsRow = view.findViewById<LinearLayout>(R.id.selfButtonsRow)
            // The reverse frame leaves the talk row and is appended as the last child of the
            // buttons row.
            buttonsRow.addView(revFrame)
            val replayButton = view.findViewById<View>(R.id.selfReplayButton)
            // Sets a square size in dp, but takes margins in raw pixels (every call passes 0). The
            // cast requires the view's parent to be a LinearLayout.
            fun sized(v: View, dp: Int, mStart: Int, mEnd: Int) {
                val lp = v.layoutParams as LinearLayout.LayoutParams
                lp.width = (dp * d).toInt(); lp.height = (dp * d).toInt()
                lp.marginStart = mStart; lp.marginEnd = mEnd
                v.layoutParams = lp
            }
            // A 46dp square with 11dp padding on every side leaves 24dp for the replay icon.
            sized(replayButton, 46, 0, 0)
            replayButton.setPadding((11 * d).toInt(), (11 * d).toInt(), (11 * d).toInt(), (11 * d).toInt())
            // Replay sits second in the row.
            buttonsRow.removeView(replayButton)
            buttonsRow.addView(replayButton, 1)
            // Both talk frames at 84dp, with their first child filling the frame.
            for (holder in listOf(view.findViewById<View>(R.id.selfTalkFrame), revFrame)) {
                // Replacing the first child's params with new FrameLayout.LayoutParams makes the
                // ring fill the 84dp frame and drops any gravity or margins it had in XML.
                sized(holder, 84, 0, 0)
                val ring = (holder as ViewGroup).getChildAt(0)
                val sz = (84 * d).toInt()
                ring.layoutParams = FrameLayout.LayoutParams(sz, sz)
            }
            // Full-width buttons row with equal weighted gaps between the buttons.
            val rowParams = buttonsRow.layoutParams
            // The row must match the parent's width so the weighted spacers below have free space
            // to share.
            rowParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            buttonsRow.layoutParams = rowParams
            // Inserting at 2 before 1 places one Space after the original child 0 and one after
            // child 1, giving c0, S, c1, S, c2. Inserting at 1 first would shift the second insert
            // next to the first Space. Width 0 with weight 1 splits the leftover width equally
            // between the two spacers.
            for (slot in listOf(2, 1)) buttonsRow.addView(
                Space(ctx),
                slot,
                LinearLayout.LayoutParams(0, 1, 1f)
            )
            windowView.textSize = 16f
            // Volume block spans the full width above the talk buttons.
            volBlock.layoutParams = (volBlock.layoutParams as LinearLayout.LayoutParams).apply {
                // In the vertical talk row, MATCH_PARENT with weight 0 makes the block span the
                // full width at its own height instead of sharing space by weight.
                width = ViewGroup.LayoutParams.MATCH_PARENT
                weight = 0f
                marginStart = 0
                bottomMargin = (10 * d).toInt()
            }
        }

        val meterTrack = view.findViewById<View>(R.id.selfMeterTrack)
        val levelFill = view.findViewById<View>(R.id.selfLevelBar)

        /** Level meter: the fill takes `ratio` of the track's width. */
        fun setLevel(host: View, fill: View, ratio: Double) {
            // The fill width is the host width times the clamped ratio; for example, a 300px track
            // at 0.4 gives 120px, and a ratio of 1.7 is clamped to 300px. Before layout the host
            // width is 0, so the fill is 0. Params are reassigned only when the width changes,
            // which avoids a relayout request on every call.
            val w = (host.width * ratio.coerceIn(0.0, 1.0)).toInt()
            val lp = fill.layoutParams
            if (lp.width != w) { lp.width = w; fill.layoutParams = lp }
        }
        val resetLevel = Runnable { setLevel(meterTrack, levelFill, 0.0) }

        var languages: List<LanguageOption> = emptyList()
        // Set from the start response and cleared by closeSession; pressDown, applyLanguages and
        // replay all return early while it is null.
        var sessionId: String? = null
        // ISO codes the server returned for the talk-button side (left) and the reverse side
        // (right). Both are null until applyLanguages gets a successful answer, and become null
        // again after a failed one.
        var peerLeft: String? = null
        var peerRight: String? = null
        val myUserId = session.getCurrentUserId()
        // Direction of the phrase being recorded (true = reverse), null before the first press.
        var heldRight: Boolean? = null
        var liveEngine: com.dravelix.app.domain.PstnTranslationAudioEngine? = null
        var speechEngine: com.dravelix.app.domain.telephony.PstnFastSpeechInput? = null
        // True from an accepted press until its release, whichever side or key made it; it stops a
        // second press from starting while one is held.
        var rightKeyDown = false
        // True from the start of recognition until the phrase callback or the end callback clears
        // it; it drives the orange button state and blocks direction changes.
        var listening = false
        // Set once by closeSession. Every posted or suspended continuation checks it before
        // touching views or state.
        var closed = false
        var doneTone: android.media.ToneGenerator? = null
        var localTtsReady = false
        var localTts: android.speech.tts.TextToSpeech? = null
        // Text and language of the last translation voiced on this device, so replay can voice it
        // again locally.
        var lastPhraseHeard: Pair<String, String>? = null
        // Language of the pending translation when this device can voice it itself.
        var pendingLocalLang: String? = null
        // Optional on-device voice, used when the voice source is set to "android".
        if (VoiceSourcePref.get(ctx) == "android") {
            // The init callback marks the engine ready only on SUCCESS. Until it fires,
            // localVoiceAvailable returns false and translations are not voiced locally.
            localTts = android.speech.tts.TextToSpeech(ctx.applicationContext) { s ->
                localTtsReady = s == android.speech.tts.TextToSpeech.SUCCESS
            }
        }
        // Stays at 1.0 in this code; applyVolume multiplies it into the engine's translatedGain.
        var personalGain = 1.0
        var direction = false // false = → forward; true = ← reverse
        // One builder accumulates the whole transcript, and each appendPhrase adds styled text to
        // the end of it.
        val builder = SpannableStringBuilder()
        val countdownText = view.findViewById<TextView>(R.id.selfTimerText)
        var remainingSeconds = 0L

        // Counts the remaining session time down once a second while the dialog is open.
        val timerTick = object : Runnable {
            // Reschedules itself every second until closed. It decrements before formatting, so
            // 125 seconds shows "2:04" after the first tick, and it stops decrementing at 0,
            // leaving "0:00".
            override fun run() {
                if (closed) return
                if (remainingSeconds > 0) remainingSeconds--
                countdownText.text = "%d:%02d".format(remainingSeconds / 60, remainingSeconds % 60)
                mainHandler.postDelayed(this, 1_000)
            }
        }

        // The tint is cleared after the background is set so the drawable's own colors are not
        // overridden.
        fun paintDirection(btn: Button, reverse: Boolean) {
            btn.text = if (reverse) "←" else "→"
            btn.setBackgroundResource(
                if (reverse) R.drawable.circle_button_blue_convex else R.drawable.circle_button_light_green,
            )
            btn.setTextColor(if (reverse) Color.WHITE else Color.parseColor("#1B4D1E"))
            btn.backgroundTintList = null  // background fully rendered by the drawable
        }
        val directionButton = view.findViewById<Button>(R.id.selfDirectionButton)
        paintDirection(directionButton, direction)

        // Volume slider: 0-100% maps onto the phone's media volume; above 100% only
        // boosts the translated audio.
        val audioManager = ctx.getSystemService(android.content.Context.AUDIO_SERVICE)
            as android.media.AudioManager
        // maxOf(…, 1) keeps the percentage math below from dividing by zero.
        val streamMax = maxOf(audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 1)
        val volSeekBar = view.findViewById<SeekBar>(R.id.selfVolumeSeekBar)
        val volText = view.findViewById<TextView>(R.id.selfVolumeValueText)
        // Media volume becomes a percentage with integer division; for example, 7 of 15 gives 46.
        // This runs before the seek-bar listener is attached, so applyVolume is not triggered
        // here.
        volSeekBar.progress =
            audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) * 100 / streamMax
        volText.text = "${volSeekBar.progress}%"

        // Talk buttons: orange while that side is listening, dimmed until a session
        // and both languages are known.
        fun paintTalk() {
            // The buttons count as ready only when a session exists and both codes are known.
            // heldRight picks which button turns orange while listening.
            val ready = sessionId != null && peerLeft != null && peerRight != null
            talkButton.setBackgroundResource(
                if (listening && heldRight == false) R.drawable.circle_button_orange_convex
                else R.drawable.circle_button_blue_convex,
            )
            reverseButton.setBackgroundResource(
                if (listening && heldRight == true) R.drawable.circle_button_orange_convex
                else R.drawable.circle_button_blue_convex,
            )
            talkButton.alpha = if (ready) 1f else 0.5f
            reverseButton.alpha = if (ready) 1f else 0.5f
        }
        paintTalk()

        /** The local voice is only usable if the engine can speak that language. */
        fun localVoiceAvailable(
            ready: Boolean, c: android.content.Context,
            tts: android.speech.tts.TextToSpeech?, lang: String?,
        ): Boolean {
            // Reads all state from its parameters. It returns false for a blank or null language,
            // an engine that is not ready, a voice source other than "android", or a null engine,
            // and otherwise defers to LocalTts.speakableLocale.
            val l = lang?.takeIf { it.isNotBlank() } ?: return false
            if (!ready || VoiceSourcePref.get(c) != "android") return false
            return LocalTts.speakableLocale(tts ?: return false, l) != null
        }

        fun speakLocal(text: String, lang: String) {
            // Falls back to Locale.forLanguageTag when no speakable locale is found. QUEUE_FLUSH
            // cuts off anything already being spoken, and recording lastPhraseHeard here keeps
            // replay pointed at the newest local phrase.
            val tts = localTts ?: return
            val locale = LocalTts.speakableLocale(tts, lang)
            tts.setLanguage(locale ?: Locale.forLanguageTag(lang))
            lastPhraseHeard = text to lang
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "self-local")
        }

        // For example, iso "de-DE" gives "DE"; a null iso with fallback "fr" gives "FR"; with both
        // null the result is "--".
        fun twoLetters(iso: String?, fallback: String?): String =
            (iso?.takeIf { it.isNotBlank() } ?: fallback ?: "--").take(2).uppercase(Locale.ROOT)

        fun paintCodes() {
            // Codes from the server take priority; the spinner's code2 is shown only until the
            // server has answered for that side.
            talkCodeView.text = twoLetters(peerLeft, languages.getOrNull(ownSp.selectedItemPosition)?.code2)
            reverseCodeView.text = twoLetters(peerRight, languages.getOrNull(targetSp.selectedItemPosition)?.code2)
        }

        // Own phrases in dark text; translations in bold green followed by a blank line.
        fun appendPhrase(own: Boolean, text: String) {
            // Both spans cover the text and its newline. EXCLUSIVE_EXCLUSIVE keeps later appends
            // from inheriting them, and the extra blank line after a translation is appended after
            // the spans are set, so it stays unstyled.
            if (text.isBlank()) return
            val start = builder.length
            builder.append(text.trim()).append('\n')
            val color = Color.parseColor(if (own) "#222222" else "#1B4D1E")
            builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (!own) {
                builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.append('\n')
            }
            windowView.text = builder
            // Keep the newest line in view.
            windowView.post {
                val layout = windowView.layout ?: return@post
                windowView.scrollTo(
                    0,
                    (layout.getLineTop(windowView.lineCount) -
                        (windowView.height - windowView.totalPaddingTop - windowView.totalPaddingBottom))
                        .coerceAtLeast(0),
                )
            }
        }

        fun playDoneTone() {
            // The ToneGenerator is created on first use at volume 45 and then reused. runCatching
            // keeps a failed construction or startTone from crashing, so the tone is simply
            // skipped.
            runCatching {
                val tone = doneTone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 45).also { doneTone = it }
                tone.startTone(ToneGenerator.TONE_PROP_ACK, 120)
            }
        }

        fun applyVolume() {
            val progress = volSeekBar.progress
            volText.text = "$progress%"
            // The slider runs from 0 to 200, and only the first 100 map onto media volume: with
            // streamMax 15, 60 gives round(9.0) = 9, and 150 is capped to 15. Flags 0 changes the
            // volume without showing system UI.
            val target = Math.round(progress.coerceAtMost(100) * streamMax / 100f)
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != target) {
                runCatching { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0) }
            }
            // Above 100 the extra goes into translatedGain: 150 gives personalGain × 1.5, while
            // anything at or below 100 leaves the gain at personalGain.
            liveEngine?.let {
                it.setTrackVolume(1f)
                it.translatedGain = personalGain * maxOf(100, progress) / 100.0
            }
        }

        fun releaseListening() {
            // Acts only while a press is held. listening is not cleared here; the engine's
            // callbacks clear it.
            if (rightKeyDown) {
                rightKeyDown = false
                speechEngine?.release()
            }
        }

        fun pressDown(right: Boolean?) {
            // A null side falls back to the direction toggle. A missing session or language, a
            // press already held, or a closed dialog ends the call with no state changed.
            val sid = sessionId ?: return
            // Without an explicit side the direction toggle decides.
            val asRight = right ?: direction
            val lang = if (asRight) peerRight else peerLeft
            if (lang == null) return
            if (rightKeyDown || closed) return
            // heldRight and rightKeyDown are set before the listening check. If recognition is
            // still running, the press is only marked as held, and no new recognition starts.
            heldRight = asRight
            rightKeyDown = true
            if (listening) return
            // Without RECORD_AUDIO the press is undone and ensureMic is invoked, so the user must
            // press again after granting.
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                rightKeyDown = false
                ensureMic {}
                return
            }
            listening = true
            paintTalk()
            // The speech engine is created on the first accepted press and reused until
            // closeSession stops it.
            val engine = speechEngine
                ?: com.dravelix.app.domain.telephony.PstnFastSpeechInput(ctx).also { speechEngine = it }
            val started = engine.start(
                lang,
                {},
                { phrase ->
                    listening = false
                    // The phrase callback clears listening, then decides whether this device will
                    // voice the reply before sending the phrase in the fragment's view scope.
                    paintTalk()
                    // Language the translation comes out in; kept when this device can voice it.
                    val incomingLang = if (asRight) peerLeft else peerRight
                    // The reply comes out in the other side's language; for example, speaking on
                    // the right side yields a translation in peerLeft.
                    val hasLocalVoice = localVoiceAvailable(localTtsReady, ctx, localTts, incomingLang)
                    pendingLocalLang = if (hasLocalVoice) incomingLang else null
                    // Clearing lastPhraseHeard makes replay use the server path for a reply this
                    // device will not voice.
                    if (!hasLocalVoice) lastPhraseHeard = null
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        sendSelfTranslationPhrase(api, sid, phrase, asRight, hasLocalVoice)
                    }
                },
                {
                    listening = false
                    paintTalk()
                },
            )
            // A failed start restores the idle look and shows a toast. After a successful start, a
            // release that already happened (rightKeyDown cleared) releases the engine
            // immediately.
            if (!started) {
                listening = false
                paintTalk()
                Toast.makeText(ctx, "Speech recognition is not available", Toast.LENGTH_SHORT).show()
                return
            }
            // Released while the recognizer was starting: stop it right away.
            if (!rightKeyDown) engine.release()
        }

        // Returning true consumes every touch event, so pressed state is set by hand. DOWN starts
        // the forward side, and UP or CANCEL releases.
        talkButton.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { v.isPressed = true; pressDown(false) }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.isPressed = false; releaseListening() }
            }
            true
        }
        reverseButton.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { v.isPressed = true; pressDown(true) }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.isPressed = false; releaseListening() }
            }
            true
        }

        // Volume Down always talks in reverse; Volume Up follows the direction toggle.
        dialog.setOnKeyListener { _, keyCode, ev ->
            val up = keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP
            // Keys other than the volume keys return false so the dialog handles them normally.
            // Consuming the volume keys keeps them from changing the system volume.
            val down = keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN
            if (!up && !down) return@setOnKeyListener false
            // Up with direction false highlights the talk button, Up with direction true
            // highlights the reverse button, and Down always highlights the reverse button,
            // matching the side pressDown chooses.
            val subject = if (!down && !direction) talkButton else reverseButton
            when (ev.action) {
                KeyEvent.ACTION_DOWN -> {
                    // repeatCount 0 ignores auto-repeat while the key is held, so only the first
                    // down event starts a press.
                    if (ev.repeatCount == 0) {
                        subject.isPressed = true; pressDown(if (down) true else null)
                    }
                }
                KeyEvent.ACTION_UP -> {
                    // Either key's release clears both buttons because the key listener does not
                    // track which button it highlighted.
                    talkButton.isPressed = false; reverseButton.isPressed = false; releaseListening()
                }
            }
            true
        }

        val volMinus = view.findViewById<View>(R.id.selfVolumeMinusButton)
        val volPlus = view.findViewById<View>(R.id.selfVolumePlusButton)
        // Steps of 15, clamped to 0 and 200. Changing progress fires onProgressChanged, which runs
        // applyVolume.
        volMinus.setOnClickListener { volSeekBar.progress = (volSeekBar.progress - 15).coerceAtLeast(0) }
        volPlus.setOnClickListener { volSeekBar.progress = (volSeekBar.progress + 15).coerceAtMost(200) }
        volSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                applyVolume()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // The closed guard makes teardown run once. The dismiss at the end re-enters through the
        // dismiss listener and returns immediately.
        fun closeSession() {
            if (closed) return
            closed = true
            mainHandler.removeCallbacks(timerTick)
            speechEngine?.stop()
            liveEngine?.stop(); liveEngine = null
            runCatching { doneTone?.release() }
            doneTone = null
            runCatching { localTts?.stop(); localTts?.shutdown() }
            localTts = null
            // Tell the server the session is over.
            sessionId?.let { id ->
                sessionId = null
                // sessionId is cleared before the stop request so pressDown, replay and
                // applyLanguages stop at once. The request runs in its own IO scope, not the
                // fragment's, so it still goes out after the view is destroyed, and any failure is
                // swallowed.
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching { api.stopSelfTranslation(id) }
                }
            }
            if (dialog.isShowing) dialog.dismiss()
        }

        // Sends the chosen pair and direction; the server answers with the ISO codes
        // the talk buttons record in.
        fun applyLanguages() {
            // Requires a session and a valid selection in both spinners. It runs on every spinner
            // selection, on each direction toggle, and once after the session starts.
            val id = sessionId ?: return
            val own = languages.getOrNull(ownSp.selectedItemPosition) ?: return
            val target = languages.getOrNull(targetSp.selectedItemPosition) ?: return
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                val response = runCatching {
                    api.setSelfTranslationLanguages(id, SelfTranslationLanguagesRequest(own.code, target.code, direction))
                }.getOrNull()
                // The closed check after the network call keeps a late response from touching a
                // dismissed dialog.
                if (closed) return@launch
                val body = response?.takeIf { it.isSuccessful }?.body()
                // A failed or unsuccessful response nulls both codes, which dims the talk buttons
                // and blocks pressDown until a later call succeeds.
                peerLeft = body?.leftIso
                peerRight = body?.rightIso
                statusText.text = if (peerLeft != null && peerRight != null) {
                    "Hold a blue button (or Volume Up / Down) and speak"
                } else {
                    "Choose both languages"
                }
                paintCodes()
                paintTalk()
            }
        }

        view.findViewById<View>(R.id.selfCloseButton).setOnClickListener { closeSession() }
        dialog.setOnDismissListener { closeSession() }
        // End the session together with the fragment's view.
        fragment.viewLifecycleOwner.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                // Ties the session to the fragment's view lifecycle, so a destroyed view also
                // closes the session.
                override fun onDestroy(owner: LifecycleOwner) {
                    closeSession()
                }
            },
        )
        dialog.show()
        capWidthToAppColumn(dialog, ctx, -1)
        ensureMic {}

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Both requests run one after the other. runCatching turns network exceptions into
            // null, which is then handled as a failed response.
            val loaded = runCatching { api.getLanguages() }.getOrNull()
            val started = runCatching { api.startSelfTranslation(SelfTranslationStartRequest(peerId)) }.getOrNull()
            if (closed) return@launch
            languages = loaded?.takeIf { it.isSuccessful }?.body().orEmpty()
            // Too little balance: no session opens, and the top-up is offered instead.
            if (started?.code() == 402) {
                closeSession()
                PremiumUpgradeDialog.show(fragment, PremiumUpgradeDialog.REASON_TRANSLATION_BALANCE)
                return@launch
            }
            val startBody = started?.takeIf { it.isSuccessful }?.body()
            if (startBody == null) {
                statusText.text = "Failed to start self-translation"
                return@launch
            }
            sessionId = startBody.sessionId
            remainingSeconds = startBody.remainingSeconds
            // Removing pending ticks before posting keeps the countdown to one tick per second.
            mainHandler.removeCallbacks(timerTick)
            mainHandler.post(timerTick)

            // Spinners start on the languages saved for this user.
            val names = languages.map { it.name }
            // Both spinners share the same name list, so a position in either spinner indexes into
            // languages.
            ownSp.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, names)
            targetSp.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, names)
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // indexOfFirst returns -1 when nothing is saved or the saved code is no longer
            // offered, and the spinner then keeps its default position.
            val savedOwn = languages.indexOfFirst { it.code == prefs.getString("own_$myUserId", null) }
            val savedTarget = languages.indexOfFirst { it.code == prefs.getString("target_$myUserId", null) }
            if (savedOwn >= 0) ownSp.setSelection(savedOwn)
            if (savedTarget >= 0) targetSp.setSelection(savedTarget)
            applyLanguages()

            // The session's audio: the server's transcript lines and its translated speech.
            val token = session.getAuthToken() ?: return@launch
            // Without an auth token the audio engine is never started, so the session stays open
            // with no transcript lines or translated audio.
            val engine = PstnTranslationAudioEngine(
                RetrofitClient.baseUrl(),
                token,
                startBody.sessionId,
                object : PstnTranslationAudioListener {
                    override fun onSubtitle(text: String) = Unit
                    override fun onChatMessage(text: String) = Unit
                    override fun onChatLine(speakerId: String?, speakerName: String?, text: String) {
                        // Lines from "self-original" are the user's own recognized speech. Every
                        // other speaker is treated as a translation, which gets the tone and may
                        // be voiced locally.
                        val own = speakerId == "self-original"
                        // Posting keeps view and state updates on the main thread whatever thread
                        // the engine calls from.
                        mainHandler.post {
                            if (closed) return@post
                            appendPhrase(own, text)
                            if (!own) {
                                playDoneTone()
                                // pendingLocalLang is consumed by the first translation line, so
                                // only one line per phrase is voiced locally.
                                pendingLocalLang?.let { lang ->
                                    pendingLocalLang = null
                                    speakLocal(text, lang)
                                }
                            }
                        }
                    }
                    override fun onTranslationDone() {
                        // resetLevel sets the level meter fill back to zero.
                        mainHandler.post(resetLevel)
                    }
                    override fun onDisconnected() {
                        mainHandler.post { if (!closed) statusText.text = "Connection lost" }
                    }
                    override fun onError(message: String) = Unit
                },
                "/ws/internal-fast-audio",
                "callId",
            )
            // liveEngine is assigned before applyVolume so the current slider value reaches the
            // new engine's gain.
            liveEngine = engine
            applyVolume()
            engine.audioPlaybackEnabled = true
            engine.start()
        }

        directionButton.setOnClickListener {
            // Toggling is ignored while listening so the phrase being recorded keeps its side.
            // Each toggle sends the pair again with the new direction.
            if (listening) return@setOnClickListener
            direction = !direction
            paintDirection(directionButton, direction)
            applyLanguages()
        }

        // Replay the last translation: on this device when it was voiced locally,
        // otherwise through the server.
        view.findViewById<View>(R.id.selfReplayButton).setOnClickListener {
            // Replays locally only when a locally voiced phrase exists and its language is still
            // speakable; otherwise it hands the session id to SelfTranslationRepeat.
            val sid = sessionId ?: return@setOnClickListener
            val last = lastPhraseHeard
            if (last != null && localVoiceAvailable(localTtsReady, ctx, localTts, last.second)) {
                speakLocal(last.first, last.second)
                return@setOnClickListener
            }
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                SelfTranslationRepeat(api, sid).run()
            }
        }

        val onPick = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Any spinner change sends the pair again, which refreshes the codes shown on the
                // talk buttons.
                applyLanguages()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        ownSp.onItemSelectedListener = onPick
        targetSp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                applyLanguages()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        saveButton.setOnClickListener {
            // Saved codes are keyed by the current user id and are read back the next time a
            // session starts. apply() writes the preferences in the background.
            val own = languages.getOrNull(ownSp.selectedItemPosition)
            val target = languages.getOrNull(targetSp.selectedItemPosition)
            if (own != null && target != null) {
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("own_$myUserId", own.code)
                    .putString("target_$myUserId", target.code)
                    .apply()
                Toast.makeText(ctx, "Languages saved: ${own.name} → ${target.name}", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Toast.makeText(ctx, "Choose both languages first", Toast.LENGTH_SHORT).show()
        }
    }
}
