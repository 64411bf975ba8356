package com.dravelix.app.ui.call

import android.media.AudioManager
import android.media.ToneGenerator
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.network.InternalFastModeRequest
import com.dravelix.app.service.CallForegroundService
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.util.AudioPermissionHelper
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {
    internal var _binding: FragmentCallBinding? = null
    internal var callId: String? = null

    internal var audioCallEngine: AudioCallEngine? = null
    private var torAudioEngine: TorAudioEngine? = null
    private var torOnlyCallBound = false
    internal var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var httpPollingOnlyCallBound = false
    internal var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var tlsTcpOnlyCallBound = false
    internal var manualStreamTierActive = false

    private var currentUserId: String? = null
    private var fastInput: PstnFastSpeechInput? = null
    private var fastEngine: PstnTranslationAudioEngine? = null
    private var fastContinuous: FastContinuousSpeechInput? = null
    private var fastStarted = false
    private var fastListening = false
    private var fastHeld = false
    private var fastVolumeActive = false

    private var fastLockedByOther = false
    private var fastOwnIso: String? = null
    private var buttonToneGenerator: ToneGenerator? = null

    private lateinit var audioPermissionHelper: AudioPermissionHelper

    private var isIncoming = false
    internal var peerId: String? = null
    internal var peerName: String? = null
    private var offerStarted = false
    private var acceptedSessionStarted = false
    private var acceptTonePlayed = false
    private var terminalStateReached = false
    private var translationAudioActive = false

    internal var guestCallRaceActive = false
    internal var guestCallRaceWinner: String? = null

    private fun startFastContinuous() {
        // While another party holds fast mode, continuous input cannot start.
        if (fastLockedByOther) return
        // Push-to-talk input is stopped so only one speech input captures the microphone.
        fastInput?.stop()
        fastListening = false
        fastHeld = false
        viewLifecycleOwner.lifecycleScope.launch {
            if (!startInternalFast()) return@launch
            val continuous = FastContinuousSpeechInput(requireContext())
            if (!continuous.start(
                    ownIso = fastOwnIso,
                    onStatus = { status ->
                        if (_binding != null) {
                            showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, status)
                        }
                    },
                    onSubtitle = { line ->
                        if (_binding != null) {
                            showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, line)
                        }
                        viewLifecycleOwner.lifecycleScope.launch { fastSubtitle(line) }
                    },
                )) {
                if (isAdded) {
                    Toast.makeText(requireContext(), "Speech recognition is not available", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            fastContinuous = continuous
            paintFastButtons()
            // A failed server update is ignored, so local continuous input stays on even if the
            // server was not told.
            runCatching { api.setInternalFastMode(callId, InternalFastModeRequest(true)) }
            if (isAdded) {
                Toast.makeText(requireContext(), "Continuous translation on - tap button 2 to stop", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun stopFastContinuous() {
        fastContinuous?.stop()
        fastContinuous = null
        paintFastButtons()
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { api.setInternalFastMode(callId, InternalFastModeRequest(false)) }
        }
    }

    private fun stopFastSpeaking() {
        stopTranslationTimer()
        setFastVolumeUi(false)
        // Gain is only restored if fast translation had changed it. Without a binding, the seek
        // bar value is unreadable and 1.0 is used instead.
        if (fastStarted) {
            if (_binding != null) {
                applyNormalIncomingVolume(binding.incomingVolumeSeekBar.progress)
            } else {
                setFastOriginalGain(1.0)
            }
        }
        fastContinuous?.stop()
        fastContinuous = null
        fastInput?.stop()
        fastInput = null
        fastStarted = false
        fastListening = false
        fastHeld = false
    }

    /**
     * Unlike stopFastSpeaking, this also releases the translation engine and the remote-driven
     * input.
     */
    private fun stopInternalFastTranslation() {
        setTranslationTimerActive(false)
        fastVolumeActive = false
        fastRemoteDriven?.stop()
        fastRemoteDriven = null
        if (fastStarted) {
            if (_binding != null) {
                applyNormalIncomingVolume(binding.incomingVolumeSeekBar.progress)
            } else {
                setFastOriginalGain(1.0)
            }
        }
        fastContinuous?.stop()
        fastContinuous = null
        fastInput?.stop()
        fastInput = null
        fastEngine?.stop()
        fastEngine = null
        fastStarted = false
        fastListening = false
        fastHeld = false
    }

    private fun renderTerminalState(status: String, autoDeclinedReason: String? = null) {
        // The guard makes teardown run once, so later status events or repeat calls after the call
        // ends do nothing.
        if (terminalStateReached) return
        terminalStateReached = true
        // Fast translation is stopped first, which restores the incoming volume while the binding
        // may still exist.
        stopInternalFastTranslation()
        stopRealtimeCallEvents()
        stopCallStatusPollFallback()
        // The call is finished; drop the active-call route before tearing the engine down.
        ConnectionTransportManager.unbindActiveCall()
        renderState(isIncoming = isIncoming, status = status, autoDeclinedReason = autoDeclinedReason)
        stopTranslationAudio()
        stopCallTimer()
        stopTranslationTimer()
        translationAudioActive = false
        audioCallEngine?.close()
        audioCallEngine = null
        torAudioEngine?.stop()
        torAudioEngine = null
        torOnlyCallBound = false
        httpPollingAudioEngine?.stop()
        httpPollingAudioEngine = null
        httpPollingOnlyCallBound = false
        guestCallRaceActive = false
        guestCallRaceWinner = null
        tlsTcpAudioEngine?.stop()
        tlsTcpAudioEngine = null
        tlsTcpOnlyCallBound = false
        manualStreamTierActive = false
        stopSignalBacklogRefetch()
        // If the fragment is already detached, context is null and the foreground service is not
        // stopped here.
        context?.applicationContext?.let { CallForegroundService.stop(it) }
        // Engines, timers and flags are released above even when detached; only the final UI
        // render needs the fragment attached.
        if (!isAdded) return
        // Only an automatic decline for the reason "busy" counts as busy; a manual decline does
        // not.
        val busy = status == "declined" && autoDeclinedReason == "busy"
        viewLifecycleOwner.lifecycleScope.launch {
            finishTerminalRender(busy, this@CallScreenFragment)
        }
    }

    private fun playTranslationDoneTone() {
        runCatching {
            // The button tone generator is created on first use and reused for later tones.
            // runCatching absorbs a failed ToneGenerator construction so no tone plays.
            val generator = buttonToneGenerator ?: ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).also {
                buttonToneGenerator = it
            }
            generator.startTone(ToneGenerator.TONE_PROP_ACK, 120)
        }
    }

    private fun playButtonTone() {
        runCatching {
            val generator = buttonToneGenerator ?: ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).also {
                buttonToneGenerator = it
            }
            generator.startTone(ToneGenerator.TONE_PROP_BEEP, 90)
        }
    }

    private fun playAcceptedTone() {
        if (acceptTonePlayed) return
        acceptTonePlayed = true
        runCatching {
            // A fresh generator is used here and handed to the follow-up, not the shared button
            // generator.
            val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            generator.startTone(ToneGenerator.TONE_PROP_ACK, 220)
            viewLifecycleOwner.lifecycleScope.launch {
                acceptedToneFollowUp(generator)
            }
        }
    }

    internal fun startAcceptedAudioSession(
        createOffer: Boolean,
        reconnectServers: List<IceServerConfig>? = null,
        reconnectForceRelay: Boolean = false,
    ) {
        audioPermissionHelper.ensurePermission(this) {
            // Permission may be granted after the call ended or the fragment left, so the session
            // is not set up then.
            if (!isAdded || terminalStateReached) return@ensurePermission
            // The engine is set up on every call, including reconnects with new ICE servers. The
            // block below runs only for the first accepted session.
            setupAudioEngine(reconnectServers, reconnectForceRelay)
            if (!acceptedSessionStarted) {
                acceptedSessionStarted = true
                binding.callDetailText.text = peerName ?: "WebRTC audio transport is active."
                playAcceptedTone()
                audioCallEngine?.startAudio()
                applySpeakerState()
                applyDefaultAudioLevels()
                startCallTimer()
                CallForegroundService.start(requireContext().applicationContext)
            }
            releasePreAcceptHold()
            // An offer is sent at most once per fragment, and only when this side creates it.
            if (createOffer && !offerStarted) {
                if (!createAndSendOffer() && isAdded) {
                    Toast.makeText(requireContext(), "Peer is unavailable", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    internal val remoteUserId: String? get() = peerId

    internal lateinit var LIVE_ORIGINAL: String

    private var fastRemoteDriven: FastContinuousSpeechInput? = null
}
