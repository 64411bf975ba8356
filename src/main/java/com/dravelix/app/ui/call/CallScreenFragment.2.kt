package com.dravelix.app.ui.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.view.SoundEffectConstants
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.CrashRecorder
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.domain.TranslationAudioEngine
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.ButtonPressEffect
import com.dravelix.app.util.AudioPermissionHelper
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {
    private var _binding: FragmentCallBinding? = null
    private var audioCallEngine: AudioCallEngine? = null
    private var torAudioEngine: TorAudioEngine? = null
    private var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var translationAudioEngine: TranslationAudioEngine? = null

    /** When true, the call runs Simplex (push-to-talk). */
    private var simplexOn: Boolean = false

    private var currentUserId: String? = null
    private var peerName: String? = null
    private var isIncoming: Boolean = false
    private var initialStatus: String? = null
    private var audioPermissionHelper: AudioPermissionHelper? = null
    private var speakerOn: Boolean = false
    private var userMuted: Boolean = false
    private var terminalStateReached: Boolean = false
    private var translationMode: Int = 0  // 0 = off
    private var translationVolumeUiActive: Boolean = false
    private var originalBaseGain: Double = 0.0
    private var fastTranslationPercent: Int = 50
    private var fastOriginalPercent: Int = 50
    private var fastVolumeActive: Boolean = false
    private var volumeChangeReceiver: android.content.BroadcastReceiver? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        audioPermissionHelper = AudioPermissionHelper(this) { granted ->
            if (!granted && isAdded) {
                Toast.makeText(
                    requireContext(),
                    "Microphone permission is required for audio calls",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        sessionManager.authToken?.let { RetrofitClient.configure(it) }
        currentUserId = sessionManager.getCurrentUserId()
        binding.callDetailText.text = peerName ?: binding.callDetailText.text
        binding.callAvatarInitial.text =
            peerName?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        binding.callCallingModalName.text = peerName ?: binding.callCallingModalName.text
        binding.callCallingModalAvatarInitial.text =
            peerName?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        binding.callCallingModalCancelButton.setOnClickListener { v ->
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            ButtonPressEffect.flash(v)
            val rejectBtn = if (isIncoming) binding.declineButton else binding.cancelButton
            rejectBtn.performClick()
        }
        loadPeerAvatarPhoto()
        loadSubtitlesPreference()

        val resolvedInitialStatus = initialStatus ?: if (isIncoming) "incoming" else "calling"
        renderState(isIncoming, resolvedInitialStatus)
        startRealtimeCallEvents()
        startCallStatusPollFallback()
        fetchSignalBacklogOnce()
        startCallHeartbeat()
        prefetchRingtonePreference()
        viewLifecycleOwner.lifecycleScope.launch {
            LanguageRepository.refresh(api)
        }
        if (resolvedInitialStatus == "accepted") {
            startAcceptedAudioSession(!isIncoming)
        }

        binding.acceptButton.setOnClickListener { v ->
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            v.playSoundEffect(SoundEffectConstants.CLICK)
            playButtonTone(); ButtonPressEffect.flash(v); viewLifecycleOwner.lifecycleScope.launch { acceptCall() }
        }
        binding.declineButton.setOnClickListener { v ->
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            v.playSoundEffect(SoundEffectConstants.CLICK)
            playButtonTone(); ButtonPressEffect.flash(v); viewLifecycleOwner.lifecycleScope.launch { declineCall() }
        }
        binding.cancelButton.setOnClickListener { v ->
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            v.playSoundEffect(SoundEffectConstants.CLICK)
            playButtonTone(); ButtonPressEffect.flash(v); viewLifecycleOwner.lifecycleScope.launch { cancelCall() }
        }
        binding.endButton.setOnClickListener { v ->
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            v.playSoundEffect(SoundEffectConstants.CLICK)
            playButtonTone(); ButtonPressEffect.flash(v); viewLifecycleOwner.lifecycleScope.launch { endCall() }
        }
        binding.speakerToggleButton.setOnClickListener {
            playButtonTone()
            speakerOn = !speakerOn
            applySpeakerState()
        }
        binding.callProtocolText.setOnClickListener { onProtocolBadgeTapped() }
        // Opens the call-language picker; not gated by `recentConfigChange()`.
        binding.callPeerLanguageRow.setOnClickListener { openCallLanguageChange() }
        SliderTouchAssist(
            binding.callTactilePanel,
            listOf(
                binding.micSeekBarFrame,
                binding.inSeekBarFrame,
                binding.transSeekBarFrame
            ),
            60f
        ).install()
        binding.translationButton1.setOnClickListener {
            playButtonTone()
            requestTranslationMode(if (translationMode == 1) 0 else 1)
        }
        binding.translationButton2.setOnClickListener {
            playButtonTone()
            requestTranslationMode(if (translationMode == 2) 0 else 2)
        }
        if (fastOn) setUpInternalFastTranslation()

        syncMuteButtonState()
        syncSimplexButtonState()
        syncTranslationButtonState()
        // The mic gain applies to every audio engine that is currently present.
        binding.micGainSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.micGainValueText.text = "$progress%"
                if (!fromUser) return
                val gain = progress / 100.0
                translationAudioEngine?.setMicGain(gain)
                audioCallEngine?.setMicGain(gain)
                torAudioEngine?.setMicGain(gain)
                httpPollingAudioEngine?.setMicGain(gain)
                tlsTcpAudioEngine?.setMicGain(gain)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        binding.muteButton.setOnClickListener {
            playButtonTone()
            userMuted = !userMuted
            com.dravelix.app.CrashRecorder.note("mute button -> userMuted=$userMuted")
            applyMute()
        }
        // While Simplex is on, the mute button is push-to-talk: press starts talking,
        // release or cancel stops.
        binding.muteButton.setOnTouchListener { _, event ->
            if (!simplexOn) return@setOnTouchListener false
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> { simplexStartTalking(); true }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> { simplexStopTalking(); true }
                else -> true  // consume the other actions while Simplex is on
            }
        }
        binding.simplexButton.setOnClickListener {
            playButtonTone()
            setSimplex(!simplexOn)  // toggle Simplex on/off
        }
        // The volume-up key feeds the Fast Translation gesture, or talks while Simplex is on.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (fastOn && !simplexOn && (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP) && !terminalStateReached) {
                if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) fastGesture.down()
                if (event.action == android.view.KeyEvent.ACTION_UP) fastGesture.up()
                return@setOnKeyListener true
            }
            if (simplexOn && keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP) {
                when (event.action) {
                    android.view.KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) simplexStartTalking()
                    android.view.KeyEvent.ACTION_UP -> simplexStopTalking()
                }
                true
            } else false
        }
        binding.incomingVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.incomingVolumeValueText.text = "$progress%"
                if (!fromUser) return
                // Fast Translation volume mode: this slider sets the original playback gain.
                if (fastVolumeActive) {
                    fastOriginalPercent = progress
                    setFastOriginalGain(progress / 100.0)
                    return
                }
                // Translation volume UI: this slider sets the original base gain.
                if (translationVolumeUiActive) {
                    originalBaseGain = progress / 100.0
                    applyOriginalGain()
                    return
                }
                // Plain call: normal incoming volume.
                applyNormalIncomingVolume(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        // Mirror voice-call stream volume changes onto the incoming volume slider.
        if (volumeChangeReceiver == null) {
            val receiver = object : android.content.BroadcastReceiver() {
                override fun onReceive(c: Context?, intent: Intent?) {
                    if (_binding == null) return
                    val stream = intent?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                    if (stream != AudioManager.STREAM_VOICE_CALL) return
                    val am = requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL).coerceAtLeast(1)
                    val pct = ((am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100) / max)
                    if (binding.incomingVolumeSeekBar.progress.coerceAtMost(100) != pct) setIncomingProgress(pct)
                }
            }
            volumeChangeReceiver = receiver
            ContextCompat.registerReceiver(
                requireContext(),
                receiver,
                IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        binding.translationVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.translationVolumeValueText.text = "$progress%"
                if (!fromUser) return
                translationAudioEngine?.setPlaybackGain(progress / 100.0)
                // Fast Translation volume mode: this same handle drives the
                // translation level, 0..100%.
                if (fastVolumeActive) {
                    fastTranslationPercent = progress
                    applyFastTranslationVolume()
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    /**
     * Sizes a level bar to [percent] (0..100) of its parent: the width when the parent is
     * wider than tall, otherwise the height.
     */
    private fun setLevelBarProgress(bar: View, percent: Int) {
        val p = percent.coerceIn(0, 100)
        val parent = bar.parent as? View ?: return
        val lp = bar.layoutParams ?: return
        if (parent.width > parent.height) {
            // Horizontal: fill the parent's width.
            lp.width = (parent.width * p / 100).coerceIn(0, parent.width)
        } else {
            // Vertical (square/tall container): fill the parent's height.
            lp.height = (parent.height * p / 100).coerceIn(0, parent.height)
        }
        bar.layoutParams = lp
    }

}
