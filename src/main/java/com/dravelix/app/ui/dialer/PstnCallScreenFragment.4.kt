package com.dravelix.app.ui.dialer

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.widget.Button
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.BluetoothCallAudio
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.PstnCallProvider
import com.dravelix.app.domain.telephony.PstnCallState
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.network.OutboundRateResponse
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PstnCallScreenFragment : DialogFragment() {
    private var _binding: FragmentPstnCallBinding? = null
    private var audioManager: AudioManager? = null
    private var callConnectedAtMs = 0L
    private var continuousCancel = false
    private var continuousStarting = false
    private var currentRate: OutboundRateResponse? = null
    private var fastContinuous: FastContinuousSpeechInput? = null
    private var fastHeld = false
    private var fastListening = false
    private var fastPhrase: (() -> Unit)? = null
    private var fastRecognizer: PstnFastSpeechInput? = null
    private var fastRecover: ((String) -> Unit)? = null
    private var fastStarted = false
    private var fastSubMode = 0
    private var fastTalkDown: (() -> Unit)? = null
    private var fastTalkUp: (() -> Unit)? = null
    private var previousAudioMode: Int? = null
    private var previousSpeakerphoneState: Boolean? = null
    private var provider: PstnCallProvider? = null
    private var pstnAudioOn = false
    private var pstnOutgoingOn = false
    private var pstnTranslationEngine: PstnTranslationAudioEngine? = null
    private var pstnTranslationOn = false
    private var speakerWanted = false
    private var terminalReached = false
    private var phoneNumber: String = ""

    private fun renderActive(state: PstnCallState) {
        binding.pstnErrorText.isVisible = false
        when (state) {
            PstnCallState.Calling -> binding.pstnStatusText.text = "Calling..."
            PstnCallState.Ringing -> binding.pstnStatusText.text = "Ringing..."
            PstnCallState.Connected -> {
                binding.pstnStatusText.text = "Connected"
                binding.pstnStatusText.textSize = 20f
                binding.pstnStatusText.setTypeface(binding.pstnStatusText.typeface, Typeface.BOLD)
                binding.pstnStatusText.setTextColor(Color.parseColor("#2f9e56"))
                binding.pstnAvatarRing.isVisible = true
                // Start the live call timer + audio + app-call price once,
                // on the transition to Connected.
                if (callConnectedAtMs == 0L) {
                    callConnectedAtMs = System.currentTimeMillis()
                    startCallTimer()
                    audioManager?.let {
                        // The mode and speakerphone state are saved before switching to
                        // MODE_IN_COMMUNICATION. With no audioManager, nothing is saved or
                        // switched.
                        previousAudioMode = it.mode
                        previousSpeakerphoneState = it.isSpeakerphoneOn
                        it.mode = AudioManager.MODE_IN_COMMUNICATION
                    }
                    BluetoothCallAudio.onCallAudioStarted()
                    // The speaker is applied after the mode switch.
                    if (speakerWanted) applySpeaker()
                    viewLifecycleOwner.lifecycleScope.launch {
                        // A thrown error, an unsuccessful response or an empty body all leave
                        // currentRate null, and the price line stays hidden.
                        currentRate = runCatching {
                            api.getOutboundRate(phoneNumber)
                        }.getOrNull()?.takeIf { it.isSuccessful }?.body()
                        if (isAdded && currentRate != null) {
                            binding.pstnLiveCostText.text = "App. call price: ${approxPrice(currentRate!!.ratePerMinute)}/min"
                            binding.pstnLiveCostText.isVisible = true
                        }
                    }
                }
            }
            else -> { }
        }
    }

    /**
     * Locale.US keeps "." as the separator. For example, 0.0123 becomes "$0.0123" and 0.5 becomes
     * "$0.5000".
     */
    private fun approxPrice(ratePerMinute: Double): String =
        String.format(Locale.US, "$%.4f", ratePerMinute)

    private fun setUpFastTranslation(
        engineFor: (pstnCallId: String) -> PstnTranslationAudioEngine,
        showLive: (source: String) -> Unit,
        showFinal: (translated: String) -> Unit,
    ) {
        val vocalButton = binding.pstnTranslateOutgoingToggle
        val continuousButton = binding.pstnTranslateToggle
        val phraseButton = binding.pstnTranslateAudioToggle
        continuousButton.apply { isEnabled = false; alpha = 0.35f }

        // These shared Ref flags are captured by the lambdas and passed to the helpers, so a
        // change made in one place is seen by all of them.
        val busy = Ref.BooleanRef()
        val commandBusy = Ref.BooleanRef()
        // This starts as a no-op and is replaced further down. The callbacks above call it through
        // a wrapper that runs restorePaint() when invoked, so they pick up the later value instead
        // of this empty one.
        var restorePaint: () -> Unit = {}
        val recovering = Ref.BooleanRef()
        fastRecover = { reason ->
            if (!recovering.element && !terminalReached && _binding != null) {
                recovering.element = true
                viewLifecycleOwner.lifecycleScope.launch {
                    recoverFastSession(
                        reason, recovering, engineFor, busyRef = busy, firstButton = phraseButton,
                        secondButton = vocalButton, restorePaint = { restorePaint() },
                    )
                }
            }
        }
        fastPhrase = what@{
            // fastListening is set before the coroutine launches, so a second trigger during
            // startup returns early.
            if (fastListening || terminalReached) return@what
            fastListening = true
            paint(phraseButton, busy, "#E0A030")
            viewLifecycleOwner.lifecycleScope.launch {
                startFastSession(
                    engineFor, busyRef = busy, firstButton = phraseButton, secondButton = vocalButton,
                    restorePaint = { restorePaint() }, showLive = showLive,
                )
            }
        }

        // Assigned only after fastRecover and fastPhrase exist. They call through a wrapper, so
        // from here on they get this repaint.
        restorePaint = { paintButtons(phraseButton, vocalButton, busy) }

        fastTalkDown = {
            fl("button 1 down ${fastState()} busy=${busy.element} command=${commandBusy.element}")
            if (!terminalReached && !busy.element && !commandBusy.element) {
                if (!fastStarted) setBusy(vocalButton, phraseButton, restorePaint, busy, true)
                if (fastContinuous != null) stopContinuous(vocalButton, busy)
                fastPress()
                paintButtons(phraseButton, vocalButton, busy)
            }
        }

        fastTalkUp = {
            fl("button 1 up ${fastState()}")
            val lifecycleHeld = fastHeld
            fastRelease()
            if (lifecycleHeld) commandBusyFor(vocalButton, phraseButton, restorePaint, busy, commandBusy, 600)
            paintButtons(phraseButton, vocalButton, busy)
        }

        // Returning true consumes every touch event. ACTION_CANCEL counts as a release so the talk
        // state cannot stay stuck down.
        phraseButton.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { v.playSoundEffect(SoundEffectConstants.CLICK); v.isPressed = true; fastTalkDown?.invoke() }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.isPressed = false; fastTalkUp?.invoke() }
            }
            true
        }

        vocalButton.setOnClickListener {
            it.playSoundEffect(SoundEffectConstants.CLICK)
            fl("button 2 pressed ${fastState()} busy=${busy.element} command=${commandBusy.element}")
            if (terminalReached || busy.element || commandBusy.element) return@setOnClickListener
            // While continuous mode is still starting, a press only requests cancellation and
            // never starts a second session.
            if (continuousStarting) {
                continuousCancel = true
            } else if (fastContinuous != null) {
                // The command lock is set before stopping and is then held for 700 ms, so a quick
                // repeat press is ignored.
                setCommandBusy(vocalButton, phraseButton, restorePaint, busy, commandBusy, true)
                stopContinuous(vocalButton, busy)
                commandBusyFor(vocalButton, phraseButton, restorePaint, busy, commandBusy, 700)
            } else {
                setCommandBusy(vocalButton, phraseButton, restorePaint, busy, commandBusy, true)
                // The push-to-talk recognizer is stopped before continuous input starts.
                fastHeld = false
                fastRecognizer?.stop()
                fastListening = false
                if (!fastStarted) setBusy(vocalButton, phraseButton, restorePaint, busy, true)
                startContinuous(vocalButton, phraseButton, restorePaint, busy, commandBusy, engineFor, showLive)
            }
            paintButtons(phraseButton, vocalButton, busy)
        }
    }

    private fun tint(busyRef: Ref.BooleanRef, view: View, color: String?) {
        // While busy, recolouring is skipped so the yellow busy tint is not overwritten. A null
        // colour removes the tint.
        if (busyRef.element) return
        view.backgroundTintList = color?.let { ColorStateList.valueOf(Color.parseColor(it)) }
    }

    private fun paint(button: Button, busyRef: Ref.BooleanRef, color: String?) =
        tint(busyRef, button, color ?: if (fastSubMode == 1 && fastStarted) "#1B4D1E" else null)

    private fun paintButton2(button: Button, busyRef: Ref.BooleanRef, on: Boolean) =
        tint(busyRef, button, if (on) "#1B4D1E" else null)

    private fun showButtonsBusy(
        firstButton: Button,
        secondButton: Button,
        restorePaint: () -> Unit,
        busyRef: Ref.BooleanRef,
    ) {
        if (_binding == null) return
        if (busyRef.element) {
            val yellow = ColorStateList.valueOf(Color.parseColor("#F2C94C"))
            firstButton.backgroundTintList = yellow
            secondButton.backgroundTintList = yellow
        } else {
            restorePaint()
        }
    }

    private fun setBusy(
        firstButton: Button,
        secondButton: Button,
        restorePaint: () -> Unit,
        busyRef: Ref.BooleanRef,
        value: Boolean,
    ) {
        busyRef.element = value
        showButtonsBusy(firstButton, secondButton, restorePaint, busyRef)
    }

    private fun setCommandBusy(
        firstButton: Button,
        secondButton: Button,
        restorePaint: () -> Unit,
        busyRef: Ref.BooleanRef,
        commandRef: Ref.BooleanRef,
        value: Boolean,
    ) {
        // The command flag does not change colour. Only busyRef decides whether the buttons turn
        // yellow.
        commandRef.element = value
        showButtonsBusy(firstButton, secondButton, restorePaint, busyRef)
    }

}
