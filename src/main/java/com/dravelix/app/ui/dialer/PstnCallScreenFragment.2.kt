package com.dravelix.app.ui.dialer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.CountryDialingCodes
import com.dravelix.app.domain.telephony.PstnCallProvider
import com.dravelix.app.domain.telephony.PstnCallState
import com.dravelix.app.domain.telephony.TelnyxWebrtcPstnProvider
import com.dravelix.app.network.RetrofitClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PstnCallScreenFragment : DialogFragment() {

    private var _binding: FragmentPstnCallBinding? = null

    /** Provider driving the call; created in [onViewCreated]. */
    internal var provider: PstnCallProvider? = null

    /** Outgoing-translation mode is on. */
    internal var pstnOutgoingOn = false

    /** Translated audio playback is on. */
    internal var pstnAudioOn = false

    internal var pstnTranslationOn = false
    internal var pstnTranslationEngine: PstnTranslationAudioEngine? = null
    internal var modesLocked = false

    private var toneGenerator: ToneGenerator? = null
    private var audioManager: AudioManager? = null
    private var speakerWanted = false

    private var appContext: Context? = null
    private var translationBalanceLow = false

    /** Time the call connected; 0 while it has not connected yet. */
    private var callConnectedAtMs: Long = 0L

    private var phoneNumber: String = ""
    private var displayName: String? = null

    /** Adds the chat date header; set in [onViewCreated]. */
    private var chatDateHeader: (() -> Unit)? = null

    private var originalQuietJob: Job? = null

    /** The first enabling of translated audio is reported only once per screen. */
    private var pstnAudioEnabledReported = false


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appContext = requireContext().applicationContext
        // The token is configured before the API requests launched below.
        sessionManager.authToken?.let { RetrofitClient.configure(it) }
        audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Clear any mic-mute a previous/other surface may have left on — our mute toggle must
        // start from a known live-mic state.
        try { audioManager?.isMicrophoneMute = false } catch (_: Throwable) {}
        // Volume 70 is on ToneGenerator's 0–100 scale. If construction throws, toneGenerator stays
        // null.
        toneGenerator = try {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
        } catch (_: Throwable) {
            null
        }
        setUpVolumeSliders()

        binding.pstnNumberText.text = phoneNumber

        // Approximate per-minute price for the dialed destination, shown only while the
        // call has not connected yet.
        viewLifecycleOwner.lifecycleScope.launch {
            // If this request fails, the number is shown without a country and no price appears.
            val apiRate = runCatching { api.getOutboundRate(phoneNumber) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()
            // Show the resolved country next to the number when the server returned one.
            apiRate?.country?.takeIf { it.isNotBlank() }?.let { c ->
                if (isAdded) binding.pstnNumberText.text = "$phoneNumber ($c)"
            }
            // The price row is shown only if the rate arrives before the call connects; a late
            // response after connection leaves it hidden.
            if (apiRate != null && isAdded && callConnectedAtMs == 0L) {
                binding.pstnLiveCostText.text =
                    "App. call price: " + approxPrice(apiRate.ratePerMinute) + "/min"
                binding.pstnLiveCostText.visibility = View.VISIBLE
            }
        }

        // "From: <X>" — the caller-ID number this call dials out as. A failed/absent
        // credential just leaves the row hidden.
        viewLifecycleOwner.lifecycleScope.launch {
            val cid = runCatching { api.getSipCredential() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()?.callerIdNumber
            if (!cid.isNullOrBlank() && isAdded) {
                binding.pstnFromNumberText.text = "From: $cid"
                binding.pstnFromNumberText.visibility = View.VISIBLE
            }
        }


        // Show the display name when there is one; the avatar shows its initial, otherwise
        // the number's country flag or '#'.
        val shownName = displayName?.takeIf { it.isNotBlank() }
        if (shownName != null) {
            binding.pstnNameText.text = shownName
            binding.pstnNameText.visibility = View.VISIBLE
            binding.pstnAvatarInitial.text = shownName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "#"
        } else {
            binding.pstnAvatarInitial.text = "#"
            // "#" stays as the avatar unless the number resolves to a country code with a flag.
            PhoneNumberFormat.isoOfNumber(phoneNumber)?.let {
                binding.pstnAvatarInitial.text = CountryDialingCodes.flagEmoji(it)
            }
        }

        val activeGreen = ColorStateList.valueOf(Color.parseColor("#1B4D1E"))
        val lowBalanceGray = ColorStateList.valueOf(Color.parseColor("#BDBDBD"))

        // Balance below $2.00 marks translation as low-balance.
        viewLifecycleOwner.lifecycleScope.launch {
            val p = runCatching { api.getProfile() }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            // If the profile request fails or the view is gone, translationBalanceLow keeps its
            // previous value (false at first) and the toggles are not repainted.
            if (!isAdded || _binding == null || p == null) return@launch
            translationBalanceLow = p.balanceCents < 200L
            syncToggle(activeGreen, lowBalanceGray, binding.pstnTranslateToggle, pstnTranslationOn)
            refreshModeToggles(activeGreen, lowBalanceGray)
        }

        // Starts unmuted to match the microphone reset done above.
        var micMuted = false
        binding.pstnMuteToggle.setOnClickListener {
            micMuted = !micMuted
            audioManager?.isMicrophoneMute = micMuted
            syncToggle(activeGreen, lowBalanceGray, binding.pstnMuteToggle, micMuted)
        }
        showSpeaker(activeGreen, lowBalanceGray)
        binding.pstnSpeakerToggle.setOnClickListener {
            speakerWanted = !speakerWanted
            applySpeaker()
            showSpeaker(activeGreen, lowBalanceGray)
        }
        var keypadOpen = false
        binding.pstnKeypadToggle.setOnClickListener {
            keypadOpen = !keypadOpen
            binding.pstnDtmfKeypad.visibility = if (keypadOpen) View.VISIBLE else View.GONE
            syncToggle(activeGreen, lowBalanceGray, binding.pstnKeypadToggle, keypadOpen)
        }
        chatDateHeader = ::addChatDateHeader

        setGatedClickListener(binding.pstnTranslateToggle, { pstnTranslationOn }) {
            val callId = provider?.currentPstnCallId()
            if (callId == null) {
                Toast.makeText(requireContext(), "Translation is not available for this call", Toast.LENGTH_SHORT).show()
                return@setGatedClickListener
            }
            if (!pstnTranslationOn) {
                // The toggle is disabled so a second tap cannot start another translation while
                // startTranslation is still pending.
                binding.pstnTranslateToggle.isEnabled = false
                ensureEngine(activeGreen, lowBalanceGray, callId)
                viewLifecycleOwner.lifecycleScope.launch { startTranslation(callId) }
            } else {
                pstnTranslationOn = false
                syncToggle(activeGreen, lowBalanceGray, binding.pstnTranslateToggle, false)
                stopTranslationTimer()
                // Turning translation off tears down both modes and the engine.
                pstnAudioOn = false
                pstnOutgoingOn = false
                stopOutgoingTimer()
                // The toggles are refreshed only after both mode flags are cleared, so neither
                // toggle is painted as still active.
                refreshModeToggles(activeGreen, lowBalanceGray)
                // The engine is stopped and cleared before the server stop request, so
                // ensureEngine builds a fresh one the next time translation is turned on.
                pstnTranslationEngine?.stop()
                pstnTranslationEngine = null
                viewLifecycleOwner.lifecycleScope.launch { stopTranslation(callId) }
            }
        }

        // Assigned below; the mode toggles call them through these variables.
        var startListening: (String) -> Unit = {}
        var stopListening: () -> Unit = {}

        // The third lambda refuses the tap while modes are locked, and otherwise locks them and
        // lets the tap through. The fourth lambda releases the lock.
        setGatedClickListener(
            binding.pstnTranslateOutgoingToggle,
            { pstnOutgoingOn },
            {
                if (modesLocked) {
                    false
                } else {
                    lockModes(activeGreen, lowBalanceGray)
                    true
                }
            },
            { unlockNow(activeGreen, lowBalanceGray) },
        ) {
            // Outgoing mode is tied to translated playback: turning it off also stops listening,
            // and turning it on starts listening.
            if (pstnOutgoingOn) {
                pstnOutgoingOn = false
                stopOutgoingTimer()
                stopListening()
            } else {
                val pcid = provider?.currentPstnCallId()
                // Without a call id, outgoing mode stays off, but the toggles are still refreshed.
                if (pcid != null) {
                    pstnOutgoingOn = true
                    startListening(pcid)
                }
            }
            refreshModeToggles(activeGreen, lowBalanceGray)
        }

        setGatedClickListener(
            binding.pstnTranslateAudioToggle,
            { pstnAudioOn || pstnOutgoingOn },
            {
                if (modesLocked) {
                    false
                } else {
                    lockModes(activeGreen, lowBalanceGray)
                    true
                }
            },
            { unlockNow(activeGreen, lowBalanceGray) },
        ) {
            // stopListening leaves pstnOutgoingOn unchanged, so turning audio off here does not
            // turn outgoing mode off.
            if (pstnAudioOn) {
                stopListening()
            } else {
                provider?.currentPstnCallId()?.let { startListening(it) }
            }
        }

        startListening = start@{ pstnCallId ->
            val engine = ensureEngine(activeGreen, lowBalanceGray, pstnCallId)
            // With no engine, pstnAudioOn stays false and no volume loop starts.
            if (engine == null) {
                Log.w("PstnTranslation", "ensureEngine returned null - token missing?")
                return@start
            }
            engine.setAudioPlaybackEnabled(true)
            pstnAudioOn = true
            refreshModeToggles(activeGreen, lowBalanceGray)
            // The previous loop is cancelled so only one loop re-applies the original volume.
            originalQuietJob?.cancel()
            originalQuietJob = viewLifecycleOwner.lifecycleScope.launch {
                // Keep the original call audio at its own level while the translation plays.
                while (pstnAudioOn) {
                    applyOriginalVolume()
                    delay(500)
                }
            }
            syncTranslationVolumeSlider(true)
            // The flag is set before the request, and failures are swallowed by runCatching, so a
            // failed report is never retried on this screen.
            if (!pstnAudioEnabledReported) {
                pstnAudioEnabledReported = true
                viewLifecycleOwner.lifecycleScope.launch {
                    runCatching { api.reportPstnAudioEnabled(pstnCallId) }
                }
            }
        }
        stopListening = {
            pstnAudioOn = false
            refreshModeToggles(activeGreen, lowBalanceGray)
            pstnTranslationEngine?.setAudioPlaybackEnabled(false)
            originalQuietJob?.cancel()
            originalQuietJob = null
            applyOriginalVolume()
            syncTranslationVolumeSlider(false)
        }

        if (fastTranslationOn) {
            setUpFastTranslation(
                { id -> ensureEngine(activeGreen, lowBalanceGray, id) },
                { t -> addOrUpdateLiveBubble(t) },
                { t -> finishLiveBubble(t) },
            )
        }

        // Each keypad button carries its DTMF digit in its tag.
        for (button in listOf(
            binding.pstnDtmf1, binding.pstnDtmf2, binding.pstnDtmf3, binding.pstnDtmf4,
            binding.pstnDtmf5, binding.pstnDtmf6, binding.pstnDtmf7, binding.pstnDtmf8,
            binding.pstnDtmf9, binding.pstnDtmfStar, binding.pstnDtmf0, binding.pstnDtmfHash,
        )) {
            button.setOnClickListener {
                // Each tag must be a non-empty String. Any other tag throws here, and only its
                // first character is sent.
                val digit = button.tag as String
                playDtmfTone(digit[0])
                provider?.sendDtmf(digit[0])
            }
        }

        binding.pstnEndCallButton.setOnClickListener { v ->
            v.playSoundEffect(0)
            provider?.endCall()
            // The ended state is rendered right away, without waiting for the provider to report
            // it.
            renderTerminal(PstnCallState.Ended)
        }

        val telnyxProvider = TelnyxWebrtcPstnProvider(requireContext(), api, viewLifecycleOwner.lifecycleScope)
        provider = telnyxProvider
        // State updates that arrive after the fragment is detached are dropped.
        val onState: (PstnCallState) -> Unit = { state ->
            if (isAdded) {
                if (state.isTerminal) renderTerminal(state) else renderActive(state)
            }
        }
        // An incoming call id in the arguments means answering; otherwise dial out.
        val incomingCallId = arguments?.getString("incoming_call_id")
        if (incomingCallId != null) {
            telnyxProvider.attachIncoming(incomingCallId, onState)
        } else {
            telnyxProvider.placeCall(phoneNumber, displayName, onState)
        }
    }

}
