package com.dravelix.app.ui.dialer

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.data.PstnLanguagePairStore
import com.dravelix.app.data.SessionManager
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.BluetoothCallAudio
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.FastButton2Gesture
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.PstnCallProvider
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.OutboundRateResponse
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID

private const val ORIGINAL_OFF_PERCENT = 10
private const val ORIGINAL_GATED_UP_TO = 40
private const val ORIGINAL_DEFAULT_PERCENT = 60
private const val ORIGINAL_UNDER_TRANSLATION = 0.20
private const val FAST_ORIGINAL_UNDER_TRANSLATION = 0.50
private const val FAST_TRANSLATED_GAIN = 2.005714285714286
private const val LINE_VOICE_SAFETY_MS = 2500L
private const val LOCK_MAX_MS = 10000L
private const val START_LOCK_MS = 3500L
private const val STOP_LOCK_MS = 2500L

private const val ARG_PHONE_NUMBER = "phone_number"
private const val ARG_DISPLAY_NAME = "display_name"
private const val ARG_OWN_LANGUAGE_NAME = "own_language_name"
private const val ARG_OWN_LANGUAGE_ISO = "own_language_iso"
private const val ARG_PEER_LANGUAGE_NAME = "peer_language_name"
private const val ARG_PEER_LANGUAGE_ISO = "peer_language_iso"
private const val ARG_INCOMING_CALL_ID = "incoming_call_id"

class PstnCallScreenFragment : DialogFragment(R.layout.fragment_pstn_call) {

    private var _binding: FragmentPstnCallBinding? = null

    /**
     * Valid only between onCreateView and destruction of the view; it throws at any other time.
     */
    private val binding: FragmentPstnCallBinding
        get() = _binding!!

    private val api: ApiService by lazy { RetrofitClient.create() }

    private val sessionManager: SessionManager by lazy { SessionManager(requireContext()) }

    private val fastTranslationOn: Boolean by lazy { sessionManager.fastTranslation }

    private var phoneNumber: String = ""

    private var displayName: String? = null

    private var ownLanguageName: String? = null

    private var ownLanguageIso: String? = null

    private var peerLanguageName: String? = null

    private var peerLanguageIso: String? = null

    /**
     * The default of 60 is at or above the gated threshold, so the original voice plays in full
     * unless fast mode ducks it.
     */
    private var originalPercent: Int = ORIGINAL_DEFAULT_PERCENT

    private var appliedStreamIndex: Int = -1

    private var currentRate: OutboundRateResponse? = null

    private var translationHeard: Boolean = false

    private var pstnTranslationOn: Boolean = false

    private var pstnAudioOn: Boolean = false

    private var pstnAudioEnabledReported: Boolean = false

    private var micUplinkOn: Boolean = false

    private var pstnTranslationEngine: PstnTranslationAudioEngine? = null

    private var provider: PstnCallProvider? = null

    private var originalQuietJob: Job? = null

    private var translationBalanceLow: Boolean = false

    private var chargeSent: Boolean = false

    private var toneGenerator: ToneGenerator? = null

    private var chatDateAdded: Boolean = false

    private var chatDateHeader: (() -> Unit)? = null

    private var chatFitted: Boolean = false

    private var currentLiveChatBubble: TextView? = null

    private var lastChatSpeaker: Int = 0

    private val peerLineBubbles = HashMap<String, TextView>()

    private val lineHandler = Handler(Looper.getMainLooper())

    private var lineVoiceOff: Boolean = false

    /**
     * Used as a fixed instance so removeCallbacks can cancel the pending restore.
     */
    private val lineVoiceBack = Runnable { setLineVoiceOff(off = false) }

    private var lineWordOn: Boolean = false

    /**
     * A new random id for each fragment instance, not taken from the arguments.
     */
    private val callId: String = UUID.randomUUID().toString()

    private var outgoingTimerJob: Job? = null

    private var outgoingTimerStartedAtMs: Long = 0L

    private var pstnOutgoingOn: Boolean = false

    private var speakerWanted: Boolean = false

    private var audioManager: AudioManager? = null

    private var previousAudioMode: Int? = null

    private var previousSpeakerphoneState: Boolean? = null

    private var previousVoiceCallVolume: Int? = null

    private var suppressSliderCallbacks: Boolean = false

    private var appContext: Context? = null

    private var volumeChangeReceiver: BroadcastReceiver? = null

    private var fastGesture: FastButton2Gesture? = null

    private var fastRecognizer: PstnFastSpeechInput? = null

    private var fastContinuous: FastContinuousSpeechInput? = null

    private var continuousStarting: Boolean = false

    private var continuousCancel: Boolean = false

    private var fastListening: Boolean = false

    private var fastStarted: Boolean = false

    private var fastSubMode: Int = 0
    private var fastOwnIso: String? = null
    private var fastStartInFlight: Deferred<Boolean>? = null

    private var fastHeld: Boolean = false

    private var modesLocked: Boolean = false

    private var modesUnlockJob: Job? = null

    private fun applySpeaker() {
        val manager = audioManager ?: return
        // Audio routing errors are swallowed here; the translation engine below is still told the
        // wanted speaker state.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (speakerWanted) {
                    manager.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?.let { manager.setCommunicationDevice(it) }
                } else {
                    // When the speaker is not wanted, the forced device is cleared first, then the
                    // Bluetooth call-audio hook runs.
                    manager.clearCommunicationDevice()
                    BluetoothCallAudio.onCallAudioStarted()
                }
            }
            // Set on every API level, including S and later, next to the communication-device
            // routing.
            manager.isSpeakerphoneOn = speakerWanted
        }
        pstnTranslationEngine?.setSpeakerOn(speakerWanted)
    }

    // Volume of the other party's original voice: off at or below the off threshold,
    // silenced while translation is heard in the gated range, ducked in fast mode above it.
    private fun applyOriginalVolume() {
        val percent = originalPercent
        var volume = percent / 100.0
        // Example: 60 percent with fast mode started and translation heard gives 0.6 × 0.5 = 0.3;
        // 30 percent gives 0.0 while translation is heard and 0.3 otherwise; 10 percent or less
        // always gives 0.0.
        if (percent > ORIGINAL_OFF_PERCENT) {
            if (percent >= ORIGINAL_GATED_UP_TO) {
                volume *= if (fastStarted && translationHeard) FAST_ORIGINAL_UNDER_TRANSLATION else 1.0
            } else if (translationHeard) {
                volume = 0.0
            }
        } else {
            volume = 0.0
        }
        provider?.setRemoteVolume(volume)
    }

    /**
     * These thresholds match the ranges used by applyOriginalVolume.
     */
    private fun originalModeCaption(percent: Int): String {
        if (percent <= ORIGINAL_OFF_PERCENT) return "no original"
        if (percent < ORIGINAL_GATED_UP_TO) return "original if not translate"
        return "all"
    }

    private fun fl(message: String) = Log.i("PstnFast", message)

    private fun fastState(): String {
        // Only the first 8 characters of the call id are logged, to keep log lines short.
        val call = provider?.currentPstnCallId()?.take(8)
        return "[started=$fastStarted sub=$fastSubMode listening=$fastListening held=$fastHeld " +
            "continuous=${fastContinuous != null} starting=$continuousStarting call=$call]"
    }

    private fun fastPress() {
        fastHeld = true
        fastPhrase?.invoke()
    }

    private fun fastRelease() {
        // A release without a matching press is ignored, so the recognizer is released at most
        // once per press.
        if (fastHeld) {
            fastHeld = false
            fastRecognizer?.release()
        }
    }

    private var fastLastError: String? = null

    private var fastPhrase: (() -> Unit)? = null

    private var fastTalkDown: (() -> Unit)? = null

    private var fastTalkUp: (() -> Unit)? = null

    private var fastRecover: ((String) -> Unit)? = null

    private var terminalReached: Boolean = false

    private var callConnectedAtMs: Long = 0L

    private var callTimerJob: Job? = null

    private var translationTimerStartedAtMs: Long = 0L

    private var translationTimerJob: Job? = null

    private fun setLineVoiceOff(off: Boolean) {
        // Clearing any pending restore first means each new "off" call restarts the safety timer,
        // and an explicit "on" call cancels it.
        lineHandler.removeCallbacks(lineVoiceBack)
        if (off) {
            if (fastStarted && !terminalReached) {
                // The flag and timer are set only when the provider reports the mute succeeded, so
                // a failed mute never triggers an unmute later.
                if (provider?.setCallMicMuted(true) == true) {
                    if (!lineVoiceOff) {
                        Log.d("PstnFast", "translation on the line - my voice in the call off")
                    }
                    lineVoiceOff = true
                    // Safety net: if no explicit "on" call arrives, the user's voice returns to
                    // the call after 2500 ms.
                    lineHandler.postDelayed(lineVoiceBack, LINE_VOICE_SAFETY_MS)
                }
            }
        } else if (lineVoiceOff) {
            lineVoiceOff = false
            provider?.setCallMicMuted(false)
            Log.d("PstnFast", "translation finished on the line - my voice in the call back on")
        }
    }

    private fun originalOff(on: Boolean) {
        // Repeated calls with the current state do nothing, so start and stop are never sent
        // twice.
        if (on == micUplinkOn) return
        if (on) {
            val engine = pstnTranslationEngine
            if (engine?.startMicUplink() == true) {
                micUplinkOn = true
                // The silence callback may arrive off the main thread, so it switches to the UI
                // thread before changing state.
                engine.onMicSilent = {
                    activity?.runOnUiThread {
                        // The uplink may have been stopped before this callback ran; checking
                        // again avoids a second stop.
                        if (micUplinkOn) {
                            Log.w(
                                "PstnTranslation",
                                "mic capture is silent - the translator uses the call audio",
                            )
                            originalOff(false)
                        }
                    }
                }
            } else {
                Log.w(
                    "PstnTranslation",
                    "mic capture could not start - the translator uses the call audio",
                )
            }
        } else {
            // The flag is cleared before stopping, so a silence callback that runs afterwards sees
            // the uplink as off.
            micUplinkOn = false
            pstnTranslationEngine?.stopMicUplink()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // The user cannot dismiss the call screen with back or by touching outside it.
        isCancelable = false
        phoneNumber = arguments?.getString(ARG_PHONE_NUMBER) ?: ""
        displayName = arguments?.getString(ARG_DISPLAY_NAME)
        ownLanguageName = arguments?.getString(ARG_OWN_LANGUAGE_NAME)
        ownLanguageIso = arguments?.getString(ARG_OWN_LANGUAGE_ISO)
        peerLanguageName = arguments?.getString(ARG_PEER_LANGUAGE_NAME)
        peerLanguageIso = arguments?.getString(ARG_PEER_LANGUAGE_ISO)
        val incomingCallId = arguments?.getString(ARG_INCOMING_CALL_ID)
        // Incoming calls may arrive without a language pair; the last stored pair for the user is
        // loaded instead.
        if (incomingCallId != null && ownLanguageName == null) loadIncomingLanguagePair()
    }

    private fun loadIncomingLanguagePair() {
        lifecycleScope.launch {
            val uid = sessionManager.getCurrentUserId()
            // If there is no stored pair, the request fails, or either code is not in the list,
            // the language fields stay null.
            val stored = PstnLanguagePairStore.load(requireContext(), uid) ?: return@launch
            val langs = runCatching { api.getLanguages() }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            val own = langs.firstOrNull { it.code == stored.ownCode } ?: return@launch
            val peer = langs.firstOrNull { it.code == stored.peerCode } ?: return@launch
            ownLanguageName = own.name
            ownLanguageIso = own.code2
            peerLanguageName = peer.name
            peerLanguageIso = peer.code2
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.let { capWidthToAppColumn(it, requireContext(), -1) }
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (fastTranslationOn && keyCode == KeyEvent.KEYCODE_VOLUME_UP && !terminalReached) {
                // Only the first down event counts, so holding the key starts talking once instead
                // of on every key repeat.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    fastTalkDown?.invoke()
                }
                if (event.action == KeyEvent.ACTION_UP) {
                    fastTalkUp?.invoke()
                }
                // Returning true consumes the key, so volume up does not change the volume while
                // fast translation is active; after the call ends it works normally again.
                true
            } else {
                false
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentPstnCallBinding.inflate(inflater, container, false)
        return binding.root
    }

}
