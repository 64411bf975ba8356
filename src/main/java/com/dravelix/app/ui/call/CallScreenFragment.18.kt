package com.dravelix.app.ui.call

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.TranslationAudioEngine
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.FastModeButtonGesture
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioEngine
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {
    private var _binding: FragmentCallBinding? = null
    private var callId: String = ""
    private var peerName: String? = null
    private var terminalStateReached = false
    private var fastLockedByOther = false
    /** Stream key of this device's own live transcript line. */
    private val LIVE_ORIGINAL = "live_original"
    private val liveFeedLines = HashMap<String, LiveFeedLine>()
    private val pendingLive = HashMap<String, PendingLive>()
    private var translationAudioEngine: TranslationAudioEngine? = null
    private var audioCallEngine: AudioCallEngine? = null
    private var torAudioEngine: TorAudioEngine? = null
    private var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var translationOn = false
    /** True while the translation volume defaults are applied. */
    private var translationVolumeUiActive = false
    /** Incoming progress before translation mode took over volume controls; restored when translation ends. */
    private var incomingProgressBeforeTranslation: Int? = null
    private var originalBaseGain = 1.0
    private var peerTranslationMode = 0
    private var fastListening = false
    private var fastStarted = false
    private var fastStarting = false
    private var fastContinuous: FastContinuousSpeechInput? = null
    private var fastRemoteDriven: FastContinuousSpeechInput? = null
    private var serverConnected = false
    /** Background tint for engaged translation buttons. */
    private lateinit var activeTint: ColorStateList
    private var fastVolumeActive = false
    private var translationFeedLastSpeaker: String? = null

    private class LiveFeedLine(val view: TextView, val speakerKey: String, val previousSpeaker: String?)

    private fun drawLiveFeedLine(streamKey: String, speakerId: String?, speakerName: String?, text: String) {
        val b = _binding ?: return
        val clean = text.trim()
        if (clean.isEmpty()) return
        /**
         * Nothing is drawn unless translation is on here or the peer reports a positive
         * translation mode.
         */
        if (!translationOn && peerTranslationMode <= 0) return
        val linesWrap = b.translationFeedList
        ensureFeedScrollTouch()

        val existingLine = liveFeedLines[streamKey]
        /**
         * A line whose view was already detached from the feed counts as gone, so a fresh line is
         * created for this stream key.
         */
        val liveLine = existingLine?.view?.takeIf { it.parent != null }
        if (liveLine != null) {
            // The tag holds the header written when the line was created ("Name:\n", or empty when
            // it continues the same speaker), so later updates keep it and replace only the text.
            val prefix = liveLine.tag as? String ?: ""
            liveLine.text = prefix + clean
        } else {
            val defaultName = speakerName ?: if (streamKey == LIVE_ORIGINAL) "Me" else peerName ?: "Contact"
            // Without a speaker id the display name is the grouping key, so two unnamed peers that
            // both fall back to "Contact" group together.
            val speakerKey = speakerId ?: defaultName
            val samePerson = speakerKey == translationFeedLastSpeaker
            // The prior speaker is stored with the line so removeLiveFeedLine can roll the header
            // grouping back if this line is dropped.
            val previousSpeaker = translationFeedLastSpeaker
            translationFeedLastSpeaker = speakerKey
            val sameAsLastLine = samePerson
            val header = if (sameAsLastLine) "" else "$defaultName:\n"
            val dp = resources.displayMetrics.density
            val lineView = TextView(requireContext()).apply {
                tag = header
                this.text = header + clean
                setTextColor(Color.BLACK)
                setLineSpacing(2f * dp, 1.0f)
                // Extra top spacing only where a new speaker header starts and the line is not the
                // first in the list.
                if (!sameAsLastLine && linesWrap.childCount > 0) {
                    setPadding(0, (6 * dp).toInt(), 0, 0)
                }
            }
            linesWrap.addView(lineView)
            syncFeedEmptyHint()
            liveFeedLines[streamKey] = LiveFeedLine(lineView, speakerKey, previousSpeaker)
        }
        restyleTranslationFeed()
        b.callAvatarFrame.visibility = View.GONE
        b.translationFeedSection.visibility = View.VISIBLE
        /**
         * Posted so the scroll runs after the new or longer line has been laid out.
         */
        b.translationFeedScroll.post { binding.translationFeedScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun removeLiveFeedLine(streamKey: String) {
        pendingLive.remove(streamKey)
        liveFeedLines.remove(streamKey)?.let {
            binding.translationFeedList.removeView(it.view)
            // The last speaker is only rolled back when the removed line set it; otherwise a later
            // line already owns it.
            if (translationFeedLastSpeaker == it.speakerKey) {
                translationFeedLastSpeaker = it.previousSpeaker
            }
        }
    }

    private fun restyleTranslationFeed() {
        val list = binding.translationFeedList
        val n = list.childCount
        for (i in 0 until n) {
            // Age 0 is the newest (last) child. With 5 lines, ages are 4,3,2,1,0, giving sizes 10,
            // 10, 11, 12.5, 14 and alphas 0.55, 0.55, 0.7, 0.85, 1.
            val age = n - 1 - i
            (list.getChildAt(i) as? TextView)?.apply {
                textSize = when (age) { 0 -> 14f; 1 -> 12.5f; 2 -> 11f; else -> 10f }
                alpha = when (age) { 0 -> 1f; 1 -> 0.85f; 2 -> 0.7f; else -> 0.55f }
            }
        }
    }

    private fun loadTranslationFeedHistory() {
        viewLifecycleOwner.lifecycleScope.launch {
            // A thrown error or a non-success response both yield an empty list, so no history
            // lines are added.
            val msgs = runCatching { api.getInternalCallMessages(callId) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()?.messages.orEmpty()
            // The view may have been destroyed while the request was in flight.
            if (_binding == null) return@launch
            msgs.forEach { appendTranslationFeedLine(it.speakerId, it.speakerName, it.text, it.createdAt) }
        }
    }

    /**
     * Enables the translation volume controls only while translation or fast mode volume is
     * active, and greys them out otherwise.
     */
    private fun syncTranslationVolumeControls() {
        val b = _binding ?: return
        val show = translationVolumeUiActive || fastVolumeActive
        // Grey out and disable the volume rows when translation is idle so
        // tapping them cannot silently do nothing.
        b.translationVolumeSeekBar.isEnabled = show
        b.translationLabelText.alpha = if (show) 1.0f else 0.4f
        b.transSeekBarFrame.alpha = if (show) 1.0f else 0.4f
        b.transMeterTrackFrame.alpha = if (show) 1.0f else 0.4f
        b.translationVolumeValueText.alpha = if (show) 1.0f else 0.4f
    }

    private fun applyNormalIncomingVolume(progressPercent: Int) {
        // Progress runs 0..200, so gain runs 0.0..2.0; for example 150 gives 1.5.
        val percent = progressPercent / 100.0
        audioCallEngine?.setRemoteVolume(percent)
        torAudioEngine?.setPlaybackGain(percent)
        httpPollingAudioEngine?.setPlaybackGain(percent)
        tlsTcpAudioEngine?.setPlaybackGain(percent)
    }

    private fun setIncomingProgress(percent: Int) {
        val b = _binding ?: return
        b.incomingVolumeSeekBar.progress = percent.coerceIn(0, 200)
    }

    /** Call when transcript/translation mode starts — defaults incoming to 10% and translation to 70%. */
    private fun applyTranslationDefaultVolumes() {
        val b = _binding ?: return
        translationVolumeUiActive = true
        // Saved only once, so calling this again does not replace the pre-translation level with
        // the 10% default.
        if (incomingProgressBeforeTranslation == null) {
            incomingProgressBeforeTranslation = b.incomingVolumeSeekBar.progress
        }
        setIncomingProgress(10)
        // Matches the 10% incoming default set just above.
        originalBaseGain = 0.1
        b.translationVolumeSeekBar.progress = 70
        translationAudioEngine?.setPlaybackGain(0.7)
        applyOriginalGain()
    }

    /** Restore incoming level when translation mode ends (keeps last remote volume if none saved). */
    private fun restoreIncomingVolumeAfterTranslation() {
        translationVolumeUiActive = false
        val saved = incomingProgressBeforeTranslation
        if (saved != null) {
            incomingProgressBeforeTranslation = null
            // Restores gain from the saved progress; for example 80 gives 0.8.
            originalBaseGain = saved / 100.0
            setIncomingProgress(saved)
            applyNormalIncomingVolume(saved)
        } else {
            // With nothing saved, the incoming level is left as it is and only the control
            // enablement is refreshed.
            syncTranslationVolumeControls()
        }
    }

    /**
     * Repaints the fast translation buttons for the current connection, lock and listening state.
     */
    internal fun paintFastButtons() {
        val b = _binding ?: return
        // Without a server connection every fast button is disabled and greyed, whatever the other
        // fast-mode flags say.
        if (!serverConnected) {
            val off = ColorStateList.valueOf(Color.parseColor("#BDBDBD"))
            for (btn in listOf(b.translationButton1, b.translationButton2)) {
                btn.backgroundTintList = off
                btn.setTextColor(Color.parseColor("#757575"))
                btn.alpha = 0.55f
                btn.isEnabled = false
            }
            b.fastTalkButton.alpha = 0.4f
            b.fastTalkButton.isEnabled = false
            return
        }
        // While the other side drives fast mode, buttons 1 and 2 are locked; the talk button turns orange while listening.
        if (fastRemoteDriven != null || fastLockedByOther) {
            val lockedOff = ColorStateList.valueOf(Color.parseColor("#BDBDBD"))
            for (btn in listOf(b.translationButton1, b.translationButton2)) {
                btn.backgroundTintList = lockedOff
                btn.setTextColor(Color.parseColor("#757575"))
                btn.alpha = 0.55f
                btn.isEnabled = false
            }
            b.fastTalkButton.alpha = 1.0f
            b.fastTalkButton.isEnabled = true
            b.fastTalkButton.setBackgroundResource(
                if (fastListening) R.drawable.circle_button_orange_convex
                else R.drawable.circle_button_blue_convex,
            )
            return
        }
        b.fastTalkButton.setBackgroundResource(R.drawable.circle_button_blue_convex)
        b.translationButton1.isEnabled = true
        b.translationButton2.isEnabled = true
        b.fastTalkButton.alpha = 1.0f
        b.fastTalkButton.isEnabled = true
        val normalText = ContextCompat.getColor(requireContext(), R.color.neu_text)
        b.translationButton1.backgroundTintList = if (fastStarted) activeTint else null
        b.translationButton1.setTextColor(if (fastStarted) Color.WHITE else normalText)

        val continuousOn = fastContinuous != null
        // Button 2 shows orange while continuous input, listening or a start is in progress, but
        // is disabled only while starting.
        val btn2Busy = continuousOn || fastListening || fastStarting
        b.translationButton2.isEnabled = !fastStarting
        b.translationButton2.backgroundTintList = when {
            btn2Busy -> ColorStateList.valueOf(Color.parseColor("#F57C00"))
            fastStarted -> activeTint
            else -> null
        }
        b.translationButton2.setTextColor(if (btn2Busy || fastStarted) Color.WHITE else normalText)
        b.translationButton1.alpha = 1.0f
        b.translationButton2.alpha = 1.0f
        if (fastStarted) {
            b.callAvatarFrame.visibility = View.GONE
            b.translationFeedSection.visibility = View.VISIBLE
        }
    }

    // ---------------------------------------------------------------
    // Fast translation
    // ---------------------------------------------------------------

    private fun setUpInternalFastTranslation() {
        // Button 1: tap to start or stop fast translation.
        binding.translationButton1.setOnClickListener {
            playButtonTone()
            // The tone plays even when the tap is ignored after the call ended or while the other
            // side holds the fast-mode lock.
            if (terminalStateReached || fastLockedByOther) return@setOnClickListener
            if (fastStarted) {
                // Speaking stops and the buttons repaint before the asynchronous end runs, so the
                // UI reflects the stop at once.
                stopFastSpeaking(); paintFastButtons()
                viewLifecycleOwner.lifecycleScope.launch { endInternalFastTranslation(this@CallScreenFragment) }
            } else viewLifecycleOwner.lifecycleScope.launch { beginInternalFastTranslation(this@CallScreenFragment) }
        }
        val gesture = FastModeButtonGesture(
            isTranslationStarted = { fastStarted },
            isContinuousActive = { fastContinuous != null },
            onUserHoldBegin = {
                fastStarting = true; paintFastButtons()
                viewLifecycleOwner.lifecycleScope.launch { beginFastGestureHold(this@CallScreenFragment) }
            },
            onUserHoldEnd = {
                stopFastSpeaking(); paintFastButtons()
                viewLifecycleOwner.lifecycleScope.launch { endFastGestureHold(this@CallScreenFragment) }
            },
            onContinuousStart = { startFastContinuous() },
            onContinuousStop = { stopFastContinuous() },
        )
        binding.translationButton2.setOnClickListener {
            playButtonTone()
            if (terminalStateReached || fastLockedByOther) return@setOnClickListener
            gesture.tap()
        }

        // Button 3 (fast_talk_button)
        // press_and_hold — hold to speak, release to stop
        binding.fastTalkButton.visibility = View.VISIBLE
        binding.fastTalkButton.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    playButtonTone()
                    v.isPressed = true
                    fastPress()
                }
                // Cancel is treated as a release, so a gesture taken over by a parent view cannot
                // leave speaking active.
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    fastRelease()
                }
            }
            // Every event is consumed, so no click listener fires on this button and move events
            // are ignored.
            true
        }
        paintFastButtons()
    }

}
