package com.dravelix.app.ui.dialer

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.PstnTranslationAudioListener
import com.dravelix.app.domain.telephony.PstnCallProvider
import com.dravelix.app.network.RetrofitClient
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PstnCallScreenFragment : DialogFragment() {

    internal var _binding: FragmentPstnCallBinding? = null
    internal var provider: PstnCallProvider? = null
    private var chatDateAdded = false

    /**
     * Who wrote the last chat line: 0 none yet, 1 own speech, 2 peer. A new bubble shows its
     * original only when the speaker changes.
     */
    private var lastChatSpeaker = 0
    internal var pstnTranslationEngine: PstnTranslationAudioEngine? = null
    internal var pstnAudioOn = false
    private var speakerWanted = false
    internal var pstnOutgoingOn = false

    internal var modesLocked = false
    internal var modesUnlockJob: Job? = null
    internal var terminalReached = false
    private var translationBalanceLow = false

    /**
     * Peer bubbles by line id. An entry is removed only when its line ends with a blank original.
     */
    private val peerLineBubbles = HashMap<String, TextView>()
    private var currentLiveChatBubble: TextView? = null

    private var translationTimerJob: Job? = null
    internal var translationTimerStartedAtMs = 0L
    private var outgoingTimerJob: Job? = null
    internal var outgoingTimerStartedAtMs = 0L

    companion object {
        private fun syncToggle(
            fragment: PstnCallScreenFragment,
            active: ColorStateList?,
            inactive: ColorStateList?,
            button: View,
            wantsOn: Boolean,
        ) {
            // With a low balance an inactive toggle is shown greyed out
            val locked = fragment.translationBalanceLow && !wantsOn
            // An off toggle with a normal balance gets no tint, and alpha returns to 1, so a
            // toggle leaving the greyed state looks normal again.
            button.backgroundTintList = if (wantsOn) active else if (locked) inactive else null
            button.alpha = if (locked) 0.55f else 1f
            val iconColor = when {
                wantsOn -> Color.WHITE
                locked -> Color.parseColor("#757575")
                else -> fragment.requireContext().getColor(R.color.neu_text)
            }
            when (button) {
                is ImageButton -> button.imageTintList = ColorStateList.valueOf(iconColor)
                is Button -> button.setTextColor(iconColor)
            }
        }

        private fun refreshModeToggles(
            fragment: PstnCallScreenFragment,
            active: ColorStateList?,
            inactive: ColorStateList?,
        ) {
            // The audio toggle shows as on only while outgoing translation is off, so at most one
            // mode toggle is highlighted at a time.
            syncToggle(fragment, active, inactive,
                fragment.binding.pstnTranslateAudioToggle,
                fragment.pstnAudioOn && !fragment.pstnOutgoingOn)
            syncToggle(fragment, active, inactive,
                fragment.binding.pstnTranslateOutgoingToggle, fragment.pstnOutgoingOn)

            // While locked, both toggles are disabled and drawn amber with white content,
            // overriding what syncToggle just set.
            if (fragment.modesLocked) {
                val transition = ColorStateList.valueOf(Color.parseColor("#E0A030"))
                listOf(fragment.binding.pstnTranslateAudioToggle,
                    fragment.binding.pstnTranslateOutgoingToggle
                ).forEach { button ->
                    button.backgroundTintList = transition
                    button.alpha = 0.8f
                    button.isEnabled = false
                    (button as? ImageButton)?.imageTintList = ColorStateList.valueOf(Color.WHITE)
                    button.setTextColor(Color.WHITE)
                }
            } else if (!fragment.terminalReached) {
                // Once the call is terminal the toggles are not re-enabled here, and their enabled
                // state is left as it was.
                fragment.binding.pstnTranslateAudioToggle.isEnabled = true
                fragment.binding.pstnTranslateOutgoingToggle.isEnabled = true
            }
        }

        private fun lockModes(
            fragment: PstnCallScreenFragment,
            active: ColorStateList?,
            inactive: ColorStateList?,
        ) {
            fragment.modesLocked = true
            // Cancelling first keeps an earlier pending unlock from clearing this new lock early.
            fragment.modesUnlockJob?.cancel()
            refreshModeToggles(fragment, active, inactive)
            // Fallback unlock after 5 s. unlockNow and unlockModesAfter cancel and replace this
            // job. The binding check skips the redraw when the view is gone.
            fragment.modesUnlockJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                delay(5000)
                fragment.modesLocked = false
                if (fragment._binding != null) {
                    refreshModeToggles(fragment, active, inactive)
                }
            }
        }

        private fun unlockNow(
            fragment: PstnCallScreenFragment,
            active: ColorStateList?,
            inactive: ColorStateList?,
        ) {
            fragment.modesUnlockJob?.cancel()
            fragment.modesLocked = false
            if (fragment._binding != null) refreshModeToggles(fragment, active, inactive)
        }

        private fun unlockModesAfter(
            fragment: PstnCallScreenFragment,
            active: ColorStateList?,
            inactive: ColorStateList?,
            minMs: Long,
            startedAtMs: Long,
        ) {
            // Time still owed before unlocking, counted from the tap rather than from now.
            // Example: tapped at 10_000 ms with minMs 2500 and reached at 11_000 ms, it waits 1500
            // ms. Reached at 13_000 ms, it is clamped to 0 and unlocks at once.
            val remaining = (startedAtMs + minMs - System.currentTimeMillis()).coerceAtLeast(0L)
            // Replaces the 5 s fallback set by lockModes, so this deadline is the one that unlocks
            // the toggles.
            fragment.modesUnlockJob?.cancel()
            fragment.modesUnlockJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                delay(remaining)
                fragment.modesLocked = false
                if (fragment._binding != null) refreshModeToggles(fragment, active, inactive)
            }
        }

        private fun showSpeaker(
            fragment: PstnCallScreenFragment,
            active: ColorStateList?,
            inactive: ColorStateList?,
        ) {
            fragment.binding.pstnSpeakerToggle.setImageResource(
                if (fragment.speakerWanted) R.drawable.ic_speaker else R.drawable.ic_speaker_off
            )
            syncToggle(fragment, active, inactive, fragment.binding.pstnSpeakerToggle, fragment.speakerWanted)
        }

        private fun addOrUpdateLiveBubble(fragment: PstnCallScreenFragment, text: String) {
            if (fragment._binding == null) return
            val container = fragment.binding.pstnTranslationChatContainer
            // One own-speech bubble is reused for every partial result until finishLiveBubble
            // clears it.
            var bubble = fragment.currentLiveChatBubble
            if (bubble == null) {
                bubble = TextView(fragment.requireContext()).apply {
                    textSize = 13f
                    setPadding(0, 4, 0, 4)
                    setTextColor(fragment.requireContext().getColor(R.color.neu_text))
                    if (fragment.fastTranslationOn) {
                        // The block-opening flag is kept in the tag so later text updates to this
                        // bubble format it the same way.
                        val showOriginal = fragment.lastChatSpeaker != 1
                        tag = showOriginal
                        fragment.styleChatLine(this, true, showOriginal)
                        fragment.lastChatSpeaker = 1
                    }
                }
                container.addView(bubble, 0)
                fragment.currentLiveChatBubble = bubble
            }
            val displayText = if (fragment.fastTranslationOn) {
                // Without fast translation the tag stays unset, so this falls back to false.
                val showOriginal = bubble.tag as? Boolean ?: false
                fragment.chatLineText(
                    mine = true,
                    opensBlock = showOriginal,
                    label = "",
                    original = text.substringBefore('\n'),
                    translation = text.substringAfter('\n', ""),
                )
            } else {
                text
            }
            bubble.text = displayText
            val view: TextView = bubble
            // Posted so layout has run and view.bottom is current. It scrolls until the bubble's
            // bottom meets the viewport bottom, clamped at 0 when it already fits.
            fragment.binding.pstnTranslationChatScroll.post {
                if (fragment._binding == null) return@post
                val maxY = (view.bottom - fragment.binding.pstnTranslationChatScroll.height)
                    .coerceAtLeast(0)
                fragment.binding.pstnTranslationChatScroll.scrollTo(0, maxY)
            }
        }

        private fun finishLiveBubble(fragment: PstnCallScreenFragment, text: String) {
            if (fragment._binding == null) return
            addOrUpdateLiveBubble(fragment, text)
            // Clearing the reference makes the next own text start a fresh bubble.
            fragment.currentLiveChatBubble = null
        }

        private fun showPeerLine(
            fragment: PstnCallScreenFragment,
            id: String,
            prefix: String,
            original: String,
            translation: String,
            isRecognitionLost: Boolean,
        ) {
            if (fragment._binding == null) return
            val container = fragment.binding.pstnTranslationChatContainer
            var bubble = fragment.peerLineBubbles[id]
            // A finished line with a blank original is dropped entirely, including any bubble
            // already shown.
            if (original.isBlank() && isRecognitionLost) {
                if (bubble != null) container.removeView(bubble)
                fragment.peerLineBubbles.remove(id)
                return
            }
            if (bubble == null) {
                bubble = TextView(fragment.requireContext()).apply {
                    textSize = 13f
                    setPadding(0, 4, 0, 4)
                    setTextColor(fragment.requireContext().getColor(R.color.neu_text))
                    val showOriginal = fragment.lastChatSpeaker != 2
                    tag = showOriginal
                    fragment.styleChatLine(this, false, showOriginal)
                    fragment.lastChatSpeaker = 2
                }
                container.addView(bubble, 0)
                fragment.peerLineBubbles[id] = bubble
            }
            val showOriginal = bubble.tag as? Boolean ?: false
            bubble.text = fragment.chatLineText(
                mine = false,
                opensBlock = showOriginal,
                label = prefix,
                original = original,
                translation = translation,
            )
            // New lines are inserted at index 0, so scrolling to the top shows the latest.
            fragment.binding.pstnTranslationChatScroll.post {
                if (fragment._binding == null) return@post
                fragment.binding.pstnTranslationChatScroll.scrollTo(0, 0)
            }
        }

        private fun addChatDateHeader(fragment: PstnCallScreenFragment) {
            // Only one date header per fragment, guarded by chatDateAdded.
            if (fragment._binding == null || fragment.chatDateAdded) return
            fragment.chatDateAdded = true
            val dateText = java.text.SimpleDateFormat("dd.MM.yyyy  HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
            fragment.binding.pstnTranslationChatContainer.addView(
                TextView(fragment.requireContext()).apply {
                    text = dateText
                    textSize = 12f
                    setPadding(0, 4, 0, 6)
                    setTextColor(fragment.requireContext().getColor(R.color.neu_text))
                    alpha = 0.6f
                }, 0
            )
        }

        private fun startTranslationTimer(fragment: PstnCallScreenFragment) {
            fragment.translationTimerJob?.cancel()
            fragment.translationTimerStartedAtMs = System.currentTimeMillis()
            fragment.binding.pstnTranslationTimerText.visibility = View.VISIBLE
            // Shows elapsed seconds as mm:ss, so 125 s reads "02:05". Minutes do not wrap into
            // hours, so 3600 s reads "60:00". Loops until cancelled or the view lifecycle ends.
            fragment.translationTimerJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                while (true) {
                    val s = ((System.currentTimeMillis() - fragment.translationTimerStartedAtMs) / 1000L).toInt()
                    if (fragment._binding != null) {
                        fragment.binding.pstnTranslationTimerText.text = "%02d:%02d".format(s / 60, s % 60)
                    }
                    delay(1000)
                }
            }
        }

        private fun stopTranslationTimer(fragment: PstnCallScreenFragment) {
            fragment.translationTimerJob?.cancel()
            fragment.translationTimerJob = null
            if (fragment._binding != null) {
                fragment.binding.pstnTranslationTimerText.visibility = View.GONE
            }
        }

        private fun startOutgoingTimer(fragment: PstnCallScreenFragment) {
            fragment.outgoingTimerJob?.cancel()
            fragment.outgoingTimerStartedAtMs = System.currentTimeMillis()
            fragment.binding.pstnOutgoingTimerText.visibility = View.VISIBLE
            // Same format as the translation timer, measured from outgoingTimerStartedAtMs.
            fragment.outgoingTimerJob = fragment.viewLifecycleOwner.lifecycleScope.launch {
                while (true) {
                    val s = ((System.currentTimeMillis() - fragment.outgoingTimerStartedAtMs) / 1000L).toInt()
                    if (fragment._binding != null) {
                        fragment.binding.pstnOutgoingTimerText.text = "%02d:%02d".format(s / 60, s % 60)
                    }
                    delay(1000)
                }
            }
        }

        private fun stopOutgoingTimer(fragment: PstnCallScreenFragment) {
            fragment.originalOff(false)
            fragment.outgoingTimerJob?.cancel()
            fragment.outgoingTimerJob = null
            if (fragment._binding != null) {
                fragment.binding.pstnOutgoingTimerText.visibility = View.GONE
            }
        }

        private fun ensureEngine(
            fragment: PstnCallScreenFragment,
            active: ColorStateList?,
            inactive: ColorStateList?,
            peer: String,
        ): PstnTranslationAudioEngine? {
            // At most one engine per fragment: later calls return the existing one and ignore the
            // new peer. Returns null and creates nothing when there is no auth token.
            fragment.pstnTranslationEngine?.let { return it }
            val token = fragment.sessionManager.authToken ?: return null
            val engine = PstnTranslationAudioEngine(
                RetrofitClient.baseUrl(),
                token,
                peer,
                object : PstnTranslationAudioListener {
                    override fun onOwnText(text: String, done: Boolean) {
                        if (done) finishLiveBubble(fragment, text) else addOrUpdateLiveBubble(fragment, text)
                    }

                    override fun onPeerText(
                        id: String,
                        label: String,
                        original: String,
                        translation: String,
                        done: Boolean,
                    ) {
                        // The done flag is passed as isRecognitionLost, so a finished peer line
                        // with a blank original is removed.
                        showPeerLine(fragment, id, label, original, translation, done)
                    }

                    // Clears the audio flag and timer so the toggle stops showing audio as on once
                    // the engine stops.
                    override fun onStopped() {
                        fragment.pstnAudioOn = false
                        stopTranslationTimer(fragment)
                        if (fragment._binding != null) refreshModeToggles(fragment, active, inactive)
                    }
                },
                fastTranslationOn = fragment.fastTranslationOn,
            )
            fragment.pstnTranslationEngine = engine
            // The speaker choice is set before start, so the engine begins with it already
            // applied.
            engine.setSpeakerOn(fragment.speakerWanted)
            engine.start()
            return engine
        }

        private fun toggleTranslation(
            fragment: PstnCallScreenFragment,
            stopAudio: Ref.ObjectRef<() -> Unit>,
            audioOn: Ref.ObjectRef<(String) -> Unit>,
            active: ColorStateList?,
            inactive: ColorStateList?,
            view: View,
        ) {
            // Taken before any work so the 2500 ms minimum lock is measured from the tap.
            val now = System.currentTimeMillis()
            val callId = fragment.provider?.currentPstnCallId()
            // Without a call id nothing starts, and any lock already taken is cleared at once
            // instead of waiting for a timer.
            if (callId == null) {
                unlockNow(fragment, active, inactive)
                Toast.makeText(fragment.requireContext(), "Translation is not available for this call", Toast.LENGTH_SHORT).show()
                return
            }

            // A tap while outgoing translation runs switches it off. Local state changes
            // immediately, and the stop request is sent without waiting, with any failure ignored.
            if (fragment.pstnOutgoingOn) {
                lockModes(fragment, active, inactive)
                fragment.pstnOutgoingOn = false
                stopOutgoingTimer(fragment)
                refreshModeToggles(fragment, active, inactive)
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    runCatching {
                        RetrofitClient.api.stopPstnOutgoingTranslation(mapOf("call_id" to callId))
                    }
                }
                // Audio translation stops too, so this tap leaves both modes off.
                if (fragment.pstnAudioOn) stopAudio.element()
                unlockModesAfter(fragment, active, inactive, minMs = 2500, startedAtMs = now)
                return
            }

            lockModes(fragment, active, inactive)
            // Audio translation is set up before the server is asked to start outgoing
            // translation.
            ensureEngine(fragment, active, inactive, callId)
            if (!fragment.pstnAudioOn) audioOn.element(callId)
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                val started = try {
                    val response = RetrofitClient.api.startPstnOutgoingTranslation(
                        mapOf("call_id" to callId)
                    )
                    // Counts as started only with a successful response whose body has status
                    // "ok". Any exception counts as a failure.
                    response.isSuccessful && response.body()?.get("status") == "ok"
                } catch (_: Exception) {
                    false
                }
                // pstnOutgoingOn is set only after the server confirms, so a failed start never
                // shows the toggle as on.
                if (started) {
                    fragment.pstnOutgoingOn = true
                    startOutgoingTimer(fragment)
                    addChatDateHeader(fragment)
                    refreshModeToggles(fragment, active, inactive)
                } else {
                    Toast.makeText(
                        fragment.requireContext(),
                        "Translation is not available for this call",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                // Runs on success and failure alike, keeping the lock for at least 2500 ms after
                // the tap.
                unlockModesAfter(fragment, active, inactive, minMs = 2500, startedAtMs = now)
            }
        }
    }
}
