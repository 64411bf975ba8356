package com.dravelix.app.ui.dialer

import android.content.BroadcastReceiver
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.BluetoothCallAudio
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.PstnCallProvider
import com.dravelix.app.ui.common.BalanceGate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PstnCallScreenFragment : DialogFragment() {

    private var _binding: FragmentPstnCallBinding? = null

    private var audioManager: AudioManager? = null

    private var provider: PstnCallProvider? = null

    private var phoneNumber: String = ""

    private var previousAudioMode: Int? = null
    private var previousSpeakerphoneState: Boolean? = null
    private var previousVoiceCallVolume: Int? = null

    private var toneGenerator: ToneGenerator? = null

    /** Wall-clock time the call connected; the call timer counts from it. */
    private var callConnectedAtMs: Long = 0L
    /** Ticker that updates the call timer text once per second. */
    private var callTimerJob: Job? = null
    private var pstnTranslationEngine: PstnTranslationAudioEngine? = null
    private var ownLanguageName: String? = null
    private var ownLanguageIso: String? = null
    private var peerLanguageName: String? = null
    private var peerLanguageIso: String? = null
    private var displayName: String? = null
    private var volumeChangeReceiver: BroadcastReceiver? = null
    /** Last STREAM_VOICE_CALL index reflected on the slider. */
    private var appliedStreamIndex: Int = 0
    private var suppressSliderCallbacks = false

    private fun syncSystemVolumeSlider() {
        val am = audioManager ?: return
        if (_binding == null) return
        val streamVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        // appliedStreamIndex caches the last synced index; an unchanged volume leaves the slider
        // alone.
        if (streamVolume == appliedStreamIndex) return
        appliedStreamIndex = streamVolume
        // The flag is raised only around this programmatic progress change, so slider callbacks
        // that check it can tell it apart from a user drag.
        suppressSliderCallbacks = true
        getBinding().pstnTranslationVolumeSlider.progress =
            realCallVolumeToSliderProgress(streamVolume, am)
        suppressSliderCallbacks = false
    }

    /** Linear map of real STREAM_VOICE_CALL index → 0–100 slider. */
    private fun realCallVolumeToSliderProgress(real: Int, am: AudioManager): Int {
        // Clamped to at least 1 so a zero maximum cannot divide by zero. For example, index 5 of
        // max 7 gives 71.
        val maxS = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL).coerceAtLeast(1)
        return ((real.toDouble() / maxS) * 100).toInt().coerceIn(0, 100)
    }

    private fun syncTranslationVolumeSlider(enabled: Boolean) {
        if (_binding == null) return
        syncSystemVolumeSlider()
    }

    private fun startCallTimer() {
        // Show the timer in the center status area.
        getBinding().pstnTimerText.visibility = View.VISIBLE
        getBinding().pstnTimerText.textSize = 20f
        // Cancel any earlier ticker so two loops never write the timer text at once.
        callTimerJob?.cancel()
        // Tied to the view lifecycle, so the loop ends with the view and never touches a released
        // binding.
        callTimerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                // Integer seconds since connect; 125000 ms shows "02:05". Minutes are not capped,
                // so 3725 s shows "62:05".
                val elapsed = (System.currentTimeMillis() - callConnectedAtMs) / 1000
                val minutes = elapsed / 60
                val seconds = elapsed % 60
                getBinding().pstnTimerText.text = String.format("%02d:%02d", minutes, seconds)
                delay(1000)
            }
        }
    }

    private fun stopCallTimer() {
        callTimerJob?.cancel()
        callTimerJob = null
    }

    /**
     * Plays the DTMF tone for a keypad character for 150 ms; other characters are ignored.
     */
    private fun playDtmfTone(ch: Char) {
        // DTMF digit tones are consecutive constants, so '7' maps to TONE_DTMF_0 + 7.
        val tone = when (ch) {
            in '0'..'9' -> ToneGenerator.TONE_DTMF_0 + (ch - '0')
            '*' -> ToneGenerator.TONE_DTMF_S
            '#' -> ToneGenerator.TONE_DTMF_P
            else -> return
        }
        // Tone failures are swallowed, and nothing plays before the generator exists or after
        // release.
        runCatching { toneGenerator?.startTone(tone, 150) }
    }

    override fun onDestroyView() {
        // Charge the call before teardown.
        stopFastTranslation()
        chargeForThisCall()
        stopCallTimer()
        volumeChangeReceiver?.let {
            // Unregistering a receiver that is not registered throws, so the failure is ignored.
            runCatching { requireContext().unregisterReceiver(it) }
        }
        volumeChangeReceiver = null
        originalOff(false)
        pstnTranslationEngine?.stop()
        pstnTranslationEngine = null
        provider?.close()
        provider = null
        toneGenerator?.release()
        toneGenerator = null
        BluetoothCallAudio.onCallAudioStopped()
        // Audio routing is restored only after the engine and provider are stopped. Each value is
        // restored only if it was captured.
        audioManager?.let { am ->
            previousAudioMode?.let { am.mode = it }
            runCatching { am.isMicrophoneMute = false }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { am.clearCommunicationDevice() }
            }
            @Suppress("DEPRECATION")
            previousSpeakerphoneState?.let { am.isSpeakerphoneOn = it }
            previousVoiceCallVolume?.let {
                // Flag 0 restores the volume without showing the system volume UI.
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, it, 0)
            }
        }
        super.onDestroyView()
        // Cleared last; methods that check _binding become no-ops from here on.
        _binding = null
    }

    /**
     * Click listener for panel buttons gated on the balance: when [isActive] returns true,
     * [block] runs directly; otherwise [BalanceGate] checks a minimum balance first and runs
     * [block] on success or [onDenied] when the balance is too low.
     *
     * [onTap] runs before [isActive]; return `false` to swallow the click.
     */
    private fun setGatedClickListener(
        view: View,
        isActive: () -> Boolean,
        onTap: (() -> Boolean)? = null,
        onDenied: () -> Unit = {},
        block: (View) -> Unit,
    ) {
        view.setOnClickListener { v ->
            if (onTap != null && !onTap()) return@setOnClickListener
            if (isActive()) {
                block(v)
                return@setOnClickListener
            }
            BalanceGate.checkMinimum(
                requireContext(),
                viewLifecycleOwner.lifecycleScope,
                getApi(),
                200L,
                "Translation needs a balance of at least \$2.",
                onDenied,
            ) { block(v) }
        }
    }

    companion object {
        fun newInstance(
            phoneNumber: String,
            displayName: String?,
            ownLanguageName: String? = null,
            ownLanguageIso: String? = null,
            peerLanguageName: String? = null,
            peerLanguageIso: String? = null,
            incomingCallId: String? = null,
        ): PstnCallScreenFragment =
            PstnCallScreenFragment().apply {
                arguments = Bundle().apply {
                    putString("incoming_call_id", incomingCallId)
                    putString("phone_number", phoneNumber)
                    putString("display_name", displayName)
                    putString("own_language_name", ownLanguageName)
                    putString("own_language_iso", ownLanguageIso)
                    putString("peer_language_name", peerLanguageName)
                    putString("peer_language_iso", peerLanguageIso)
                }
            }
    }
}
