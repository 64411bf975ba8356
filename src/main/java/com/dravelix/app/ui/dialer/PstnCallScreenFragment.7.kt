package com.dravelix.app.ui.dialer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.FastButton2Gesture
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.PstnCallProvider
import com.dravelix.app.domain.telephony.PstnCallState
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.network.PstnFastTextRequest
import com.dravelix.app.ui.MainActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class PstnCallScreenFragment : DialogFragment() {
    private var _binding: FragmentPstnCallBinding? = null
    private var appContext: Context? = null
    private var phoneNumber: String = ""
    private var provider: PstnCallProvider? = null
    private var pstnTranslationEngine: PstnTranslationAudioEngine? = null
    private var terminalReached = false
    private var translationHeard = false
    private var translationTimerJob: Job? = null

    private var fastContinuous: FastContinuousSpeechInput? = null
    private var fastGesture: FastButton2Gesture? = null
    private var fastPhrase: (() -> Unit)? = null
    private var fastRecognizer: PstnFastSpeechInput? = null
    private var fastRecover: ((String) -> Unit)? = null
    private var fastStarted = false
    private var fastSubMode = 0
    private var fastTalkDown: (() -> Unit)? = null
    private var fastTalkUp: (() -> Unit)? = null

    private val lineHandler = Handler(Looper.getMainLooper())
    /**
     * Posted on lineHandler, which runs on the main looper, so this touches the binding on the
     * main thread; _binding is null-checked because it can run after the view is gone.
     */
    private val lineVoiceBack = Runnable {
        api.let { setLineVoiceOff(false) }
        originalPercent = 50; originalOff(false)
        // snap the slider UI to 50% and its mode
        suppressSliderCallbacks = true
        // With suppressSliderCallbacks set, the listener neither stores this value nor reapplies
        // the original volume.
        _binding?.pstnOriginalVolumeSlider?.progress = 50
        suppressSliderCallbacks = false
        showOriginalMode(50)
    }

    private var originalPercent = 60

    private var outgoingTimerJob: Job? = null

    private fun styleChatLine(tv: TextView, mine: Boolean, opensBlock: Boolean) {
        val list = binding.pstnTranslationChatContainer
        // Before layout the list width is 0, so 80% of the screen is used instead; on a 1080 px
        // screen that is 864 px, giving an indent of 155 px.
        val width = list.width.takeIf { it > 0 } ?: (resources.displayMetrics.widthPixels * 0.8f).toInt()
        val indent = (width * 0.18f).toInt()
        // 19.5 sp in pixels, e.g. 58 px at a scaled density of 3.
        val gap = (resources.displayMetrics.scaledDensity * 19.5f).toInt()
        tv.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            if (mine) marginStart = indent else marginEnd = indent
            // The first line in an empty list gets no bottom gap.
            if (opensBlock && list.childCount > 0) bottomMargin = gap
        }
        tv.gravity = if (mine) Gravity.END else Gravity.START
        tv.textAlignment = if (mine) View.TEXT_ALIGNMENT_VIEW_END else View.TEXT_ALIGNMENT_VIEW_START
        tv.setTextColor(if (mine) Color.parseColor("#1565C0") else requireContext().getColor(R.color.neu_text))
    }

    private fun chatLineText(
        mine: Boolean,
        opensBlock: Boolean,
        speaker: String,
        heard: String,
        translation: String?,
    ): CharSequence {
        // Block openers carry the speaker ("Abonent:" when no label is known);
        // continuation lines start with "-".
        val prefix = if (!opensBlock) "-" else if (mine) "me:" else if (speaker.isNotBlank()) "$speaker:" else "Abonent:"
        val sb = SpannableStringBuilder(prefix)
        // Only the speaker prefix of a block opener is bold; "-" stays plain.
        if (opensBlock) sb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, 0)
        sb.append(' ').append(heard)
        // A blank or null translation adds no second line.
        if (!translation.isNullOrBlank()) sb.append('\n').append(translation)
        return sb
    }

    private fun stopFastTranslation() {
        // Also runs from renderTerminal, so it must tolerate being called when fast mode never
        // started.
        fl("stopping Fast Translation ${fastState()}")
        translationHeard = false; fastSubMode = 0; fastRecover = null
        // Drops a pending lineVoiceBack so it cannot restore the line voice or reset the slider
        // after fast mode has stopped.
        lineHandler.removeCallbacks(lineVoiceBack)
        setLineVoiceOff(false)
        fastPhrase = null; fastGesture = null; fastTalkDown = null; fastTalkUp = null
        fastContinuous?.stop(); fastContinuous = null
        fastRecognizer?.let { runCatching { it.stop() } }; fastRecognizer = null
        // fastStarted is cleared before the stop request is launched, so repeated calls send at
        // most one stop, and none without a current call id.
        if (fastStarted) {
            fastStarted = false
            provider?.currentPstnCallId()?.let { id ->
                GlobalScope.launch { runCatching { api.stopPstnFastTranslation(PstnFastTextRequest(id)) } }
            }
        }
    }

    private fun renderTerminal(state: PstnCallState) {
        // Several terminal states can arrive for one call; only the first one renders, stops
        // timers and charges.
        if (terminalReached) return
        terminalReached = true
        stopFastTranslation()
        stopCallTimer()

        binding.pstnKeypadToggle.isEnabled = false
        binding.pstnMuteToggle.isEnabled = false
        binding.pstnSpeakerToggle.isEnabled = false
        binding.pstnTranslateToggle.isEnabled = false
        binding.pstnTranslateAudioToggle.isEnabled = false
        binding.pstnTranslateOutgoingToggle.isEnabled = false
        binding.pstnEndCallButton.isEnabled = false
        translationTimerJob?.cancel()
        outgoingTimerJob?.cancel()
        originalOff(false)
        pstnTranslationEngine?.stop()
        pstnTranslationEngine = null
        binding.pstnStatusText.text = when (state) {
            PstnCallState.Busy -> "Busy"
            PstnCallState.Declined -> "Declined"
            PstnCallState.NoAnswer -> "No answer"
            is PstnCallState.Failed -> "Failed"
            PstnCallState.UnavailableDestination -> "Unavailable destination"
            PstnCallState.InsufficientFunds -> "Insufficient funds"
            PstnCallState.InvalidNumber -> "Invalid number"
            PstnCallState.Ended -> "Call ended"
            else -> "Call ended"
        }
        if (state is PstnCallState.Failed && !state.reason.isNullOrBlank()) {
            binding.pstnErrorText.text = state.reason
            binding.pstnErrorText.visibility = View.VISIBLE
        }
        // Charge the connected seconds; chargeSent keeps this to a single charge.
        chargeForThisCall()
        // Leaves the status visible for 1.8 s; isAdded guards against the fragment having been
        // removed meanwhile.
        viewLifecycleOwner.lifecycleScope.launch {
            delay(1800)
            if (isAdded) {
                (requireActivity() as MainActivity).showDialerScreen()
                view?.post { dismiss() }
            }
        }
    }

    private var callConnectedAtMs = 0L
    private var chargeSent = false

    private fun chargeForThisCall() {
        // chargeSent is set before the context check, so even when appContext is null no later
        // call can charge.
        if (chargeSent) return
        chargeSent = true
        // Zero seconds when the call never connected; integer division truncates, e.g. 59 900 ms
        // gives 59.
        val durationSeconds = if (callConnectedAtMs > 0) {
            (System.currentTimeMillis() - callConnectedAtMs) / 1000
        } else 0L
        val ctx = appContext ?: return
        // Number and call id are read here on the main thread, before the background charge
        // starts.
        val number = phoneNumber
        val pstnCallId = provider?.currentPstnCallId()
        GlobalScope.launch {
            chargeCall(number, durationSeconds, ctx, pstnCallId)
        }
    }

    // ---- Volume sliders

    private var audioManager: AudioManager? = null
    private var volumeChangeReceiver: BroadcastReceiver? = null
    private var suppressSliderCallbacks = false
    // Voice-call stream index last written by the translation slider.
    private var appliedStreamIndex = -1

    private fun setUpVolumeSliders() {
        // Without an AudioManager neither slider gets a listener or an initial value.
        val manager = audioManager ?: return
        // Original slider: 0–200%, default 60.
        binding.pstnOriginalVolumeSlider.max = 200
        originalPercent = 60
        binding.pstnOriginalVolumeSlider.progress = originalPercent
        showOriginalMode(originalPercent)
        binding.pstnOriginalVolumeSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Always reflect the percent and the mode caption.
                showOriginalMode(progress)
                // The caption follows every change, but only user drags update originalPercent and
                // the applied volume.
                if (!fromUser || suppressSliderCallbacks) return
                originalPercent = progress
                applyOriginalVolume()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        binding.pstnTranslationVolumeSlider.max = 100
        binding.pstnTranslationVolumeSlider.isEnabled = true
        // Seeds the slider from the current voice-call index so it starts at the real volume.
        appliedStreamIndex = manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        binding.pstnTranslationVolumeSlider.progress =
            realCallVolumeToSliderProgress(appliedStreamIndex, manager)
        binding.pstnTranslationVolumeValue.text =
            binding.pstnTranslationVolumeSlider.progress.toString()

        binding.pstnTranslationVolumeSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (_binding != null) binding.pstnTranslationVolumeValue.text = progress.toString()
                if (!fromUser || suppressSliderCallbacks) return
                // Write the percent as a stream index to both the voice-call and the music stream.
                for (stream in intArrayOf(AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_MUSIC)) {
                    // Each stream is scaled to its own maximum, e.g. max 5 at 50% gives 2.5,
                    // rounded to 3; max 15 at 33% gives 4.95, rounded to 5.
                    val max = manager.getStreamMaxVolume(stream).coerceAtLeast(1)
                    val level = (max * (progress / 100.0)).roundToInt().coerceIn(0, max)
                    if (stream == AudioManager.STREAM_VOICE_CALL) {
                        // Only the voice-call level is recorded; the music level is written but
                        // not tracked.
                        appliedStreamIndex = level
                    }
                    // A failure on one stream does not stop the write to the other.
                    runCatching { manager.setStreamVolume(stream, level, 0) }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        // Follow system volume changes of the voice-call stream.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing stream-type extra reads as -1 and is ignored; only voice-call changes
                // resync the slider.
                if (intent?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_VOICE_CALL) {
                    syncSystemVolumeSlider()
                }
            }
        }
        volumeChangeReceiver = receiver
        requireContext().registerReceiver(receiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
    }

    // Shows the percent and mode caption; the thumb is green up to 10%,
    // amber below 40% and blue from 40% on.
    private fun showOriginalMode(progress: Int) {
        if (_binding == null) return
        binding.pstnOriginalVolumeValue.text = progress.toString()
        binding.pstnOriginalModeText.text = originalModeCaption(progress)
        // mutate() keeps the recolouring off other users of the same drawable; a thumb that is not
        // a GradientDrawable keeps its colour while the texts still update.
        val thumb = binding.pstnOriginalVolumeSlider.thumb?.mutate() as? GradientDrawable ?: return
        thumb.colors = when {
            // 0–10 is green, 11–39 amber, 40 and above blue.
            progress <= 10 -> intArrayOf(Color.parseColor("#43A047"), Color.parseColor("#1B5E20"))
            progress < 40 -> intArrayOf(Color.parseColor("#FFB300"), Color.parseColor("#9A5B00"))
            else -> intArrayOf(Color.parseColor("#1E88E5"), Color.parseColor("#0D47A1"))
        }
        binding.pstnOriginalVolumeSlider.invalidate()
    }
}
