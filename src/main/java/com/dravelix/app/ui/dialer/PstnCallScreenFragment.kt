/*
 * A full-screen dialog runs one phone call to an ordinary number and can add server-side
 * translation on top of it. onCreate reads the number and language pair from the arguments.
 * onViewCreated wires the buttons and sliders, then creates the call provider, which either
 * answers an incoming call id or dials out. The provider's state callbacks drive renderActive and,
 * once only, renderTerminal. Translation works in one of two ways. In classic mode, balance-gated
 * toggles drive a PstnTranslationAudioEngine. In fast mode, push-to-talk and continuous speech run
 * through the top-level helpers at the end of the file, which read and write the fragment's
 * internal flags. Audio settings changed during the call are saved first and restored in
 * onDestroyView.
 */
package com.dravelix.app.ui.dialer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.data.PstnLanguagePairStore
import com.dravelix.app.data.SessionManager
import com.dravelix.app.databinding.FragmentPstnCallBinding
import com.dravelix.app.domain.BluetoothCallAudio
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.PstnTranslationAudioListener
import com.dravelix.app.domain.telephony.CountryDialingCodes
import com.dravelix.app.domain.telephony.FastButton2Gesture
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.PstnCallProvider
import com.dravelix.app.domain.telephony.PstnCallState
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.domain.telephony.TelnyxWebrtcPstnProvider
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.OutboundRateResponse
import com.dravelix.app.network.PstnFastTextRequest
import com.dravelix.app.network.PstnTranslationStartRequest
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.BalanceGate
import com.dravelix.app.ui.common.capWidthToAppColumn
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch



/**
 * Thresholds on the 0–200 original-voice slider. At 10 or below the original is muted. From 11 to
 * 39 it plays only while no translation is heard. From 40 up it always plays, ducked in fast mode.
 * showOriginalMode repeats 10 and 40 as literals for the thumb colour.
 */
private const val ORIGINAL_OFF_PERCENT = 10
private const val ORIGINAL_GATED_UP_TO = 40
/**
 * Default slider position; setUpVolumeSliders also writes the literal 60 as the start value.
 */
private const val ORIGINAL_DEFAULT_PERCENT = 60
private const val ORIGINAL_UNDER_TRANSLATION = 0.20
private const val FAST_ORIGINAL_UNDER_TRANSLATION = 0.50
/**
 * The same value configureFastEngine writes to the engine's translatedGain.
 */
private const val FAST_TRANSLATED_GAIN = 2.005714285714286
/**
 * How long setLineVoiceOff keeps the call microphone muted before lineVoiceBack unmutes it, unless
 * an earlier setLineVoiceOff(false) arrives.
 */
private const val LINE_VOICE_SAFETY_MS = 2500L
private const val LOCK_MAX_MS = 10000L
private const val START_LOCK_MS = 3500L
private const val STOP_LOCK_MS = 2500L

/**
 * Argument keys. newInstance and onViewCreated spell the same strings as literals, so renaming a
 * key here alone would break the round trip.
 */
private const val ARG_PHONE_NUMBER = "phone_number"
private const val ARG_DISPLAY_NAME = "display_name"
private const val ARG_OWN_LANGUAGE_NAME = "own_language_name"
private const val ARG_OWN_LANGUAGE_ISO = "own_language_iso"
private const val ARG_PEER_LANGUAGE_NAME = "peer_language_name"
private const val ARG_PEER_LANGUAGE_ISO = "peer_language_iso"
private const val ARG_INCOMING_CALL_ID = "incoming_call_id"

/**
 * The dialog is made non-cancelable in onCreate, so the call screen closes only through
 * renderTerminal's delayed dismiss. Many members are internal because the top-level helpers at the
 * end of this file read and write them directly.
 */
class PstnCallScreenFragment : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Every coroutine, posted runnable and
     * helper that can outlive the view checks this field instead of using binding.
     */
    internal var _binding: FragmentPstnCallBinding? = null

    /**
     * Throws once the view is destroyed, so it may be read only where _binding has just been
     * checked or the view is known to be alive.
     */
    internal val binding: FragmentPstnCallBinding
        get() = _binding!!

    /**
     * Created on first use. onViewCreated configures RetrofitClient with the auth token before its
     * first request.
     */
    internal val api: ApiService by lazy { RetrofitClient.create() }

    /**
     * Lazy because the constructor needs a Context; it must first be touched after the fragment is
     * attached.
     */
    private val sessionManager: SessionManager by lazy { SessionManager(requireContext()) }

    /**
     * Read once and then fixed for the fragment's life. It chooses fast-mode wiring in
     * onViewCreated, volume-up handling in onStart, and playOnCallStream when the engine is built.
     */
    internal val fastTranslationOn: Boolean by lazy { sessionManager.fastTranslation }

    private var phoneNumber: String = ""

    private var displayName: String? = null

    internal var ownLanguageName: String? = null

    internal var ownLanguageIso: String? = null

    internal var peerLanguageName: String? = null

    internal var peerLanguageIso: String? = null

    /**
     * Current original-voice slider value, from 0 to 200. applyOriginalVolume divides it by 100,
     * so 150 means 1.5 times volume.
     */
    private var originalPercent: Int = ORIGINAL_DEFAULT_PERCENT

    /**
     * Last voice-call stream index the fragment set or saw, or -1 before the sliders are set up.
     * syncSystemVolumeSlider compares against it so it skips changes it already knows about.
     */
    private var appliedStreamIndex: Int = -1

    private var currentRate: OutboundRateResponse? = null

    /**
     * Set by the engine's onPlayingChanged callback in fast mode. It is true while a translation
     * is playing and decides whether the original voice is gated or ducked.
     */
    private var translationHeard: Boolean = false

    internal var pstnTranslationOn: Boolean = false

    /**
     * True while translated audio playback is enabled. startListening and stopListening set it,
     * and the 500 ms volume loop runs only while it stays true.
     */
    internal var pstnAudioOn: Boolean = false

    /**
     * Makes markPstnAudioEnabled fire at most once per fragment, even if playback is switched on
     * and off several times.
     */
    private var pstnAudioEnabledReported: Boolean = false

    /**
     * Whether the engine is capturing the phone microphone. originalOff returns early when asked
     * for the state it already has.
     */
    private var micUplinkOn: Boolean = false

    internal var pstnTranslationEngine: PstnTranslationAudioEngine? = null

    internal var provider: PstnCallProvider? = null

    private var originalQuietJob: Job? = null

    /**
     * Set from the profile when the balance is under 200 cents. syncToggle then greys out every
     * toggle that is off.
     */
    private var translationBalanceLow: Boolean = false

    /**
     * One-shot guard. Both renderTerminal and onDestroyView call chargeForThisCall, and only the
     * first call sends a charge.
     */
    private var chargeSent: Boolean = false

    private var toneGenerator: ToneGenerator? = null

    private var chatDateAdded: Boolean = false

    /**
     * Points at addChatDateHeader once onViewCreated runs, so startFastOnce can add the header
     * without knowing the view wiring.
     */
    private var chatDateHeader: (() -> Unit)? = null

    /**
     * Set by showChatPanel after the layout change, so later calls do not rework the layout.
     */
    private var chatFitted: Boolean = false

    /**
     * The bubble for this phone's own speech that is still being updated. finishLiveBubble clears
     * it so the next text starts a new bubble.
     */
    private var currentLiveChatBubble: TextView? = null

    /**
     * The last speaker in the chat: 0 none, 1 this phone, 2 the other party. A change of speaker
     * makes the new line open a labelled block.
     */
    private var lastChatSpeaker: Int = 0

    /**
     * Peer lines keyed by the line id given to showPeerLine, so updates for one id rewrite one
     * bubble instead of adding new ones.
     */
    private val peerLineBubbles = HashMap<String, TextView>()

    /**
     * Main-looper handler. It runs the line-voice safety timer and the command-busy cooldowns, so
     * those callbacks touch views on the UI thread.
     */
    internal val lineHandler = Handler(Looper.getMainLooper())

    private var lineVoiceOff: Boolean = false

    /**
     * Posted by setLineVoiceOff(true) and removed on every later call, so it fires only if no new
     * mute or unmute arrives within the safety window.
     */
    private val lineVoiceBack = Runnable { setLineVoiceOff(off = false) }

    internal var lineWordOn: Boolean = false

    /**
     * Random id for this screen instance. The translation click handlers use their own local
     * callId taken from the provider, which shadows this field.
     */
    internal val callId: String = UUID.randomUUID().toString()

    private var outgoingTimerJob: Job? = null

    internal var outgoingTimerStartedAtMs: Long = 0L

    internal var pstnOutgoingOn: Boolean = false

    private var speakerWanted: Boolean = false

    private var audioManager: AudioManager? = null

    /**
     * Audio mode and speaker state captured on the first Connected. A null value means nothing was
     * changed, so onDestroyView leaves that setting alone.
     */
    private var previousAudioMode: Int? = null

    private var previousSpeakerphoneState: Boolean? = null

    /**
     * Stream levels from before the user's first move of the translation slider. Each is recorded
     * once and restored in onDestroyView.
     */
    private var previousVoiceCallVolume: Int? = null

    private var previousMusicVolume: Int? = null

    /**
     * Set around slider updates made in code. The slider listeners then skip writing volumes back.
     */
    private var suppressSliderCallbacks: Boolean = false

    /**
     * Application context kept for the charge request, which may run after the fragment's own
     * context is gone.
     */
    private var appContext: Context? = null

    private var volumeChangeReceiver: BroadcastReceiver? = null

    private var fastGesture: FastButton2Gesture? = null

    internal var fastRecognizer: PstnFastSpeechInput? = null

    internal var fastContinuous: FastContinuousSpeechInput? = null

    internal var continuousStarting: Boolean = false

    internal var continuousCancel: Boolean = false

    internal var fastListening: Boolean = false

    internal var fastStarted: Boolean = false

    /**
     * Fast sub-mode: 1 marks push-to-talk as armed when painting, and 2 is cleared back to 0 by
     * stopContinuous.
     */
    internal var fastSubMode: Int = 0
    /**
     * This phone's language ISO code as the server's fast start reports it, falling back to the
     * argument value.
     */
    internal var fastOwnIso: String? = null
    /**
     * The shared start in progress. ensureStarted hands it to every concurrent caller so only one
     * server start runs at a time.
     */
    internal var fastStartInFlight: Deferred<Boolean>? = null

    internal var fastHeld: Boolean = false

    /**
     * While true, refreshModeToggles paints both mode buttons amber and disables them. lockModes,
     * unlockNow or unlockModesAfter clear it.
     */
    internal var modesLocked: Boolean = false

    internal var modesUnlockJob: Job? = null

    /**
     * Routes call audio to the loudspeaker or back to the default device. On Android 12 and later
     * it sets or clears the communication device, and clearing also hands audio back to Bluetooth.
     */
    private fun applySpeaker() {
        val manager = audioManager ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (speakerWanted) {
                    manager.availableCommunicationDevices
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        ?.let { manager.setCommunicationDevice(it) }
                } else {
                    manager.clearCommunicationDevice()
                    BluetoothCallAudio.onCallAudioStarted()
                }
            }
            // The older speakerphone flag is set on every version. runCatching swallows errors
            // from either path, and the engine is told the choice even if routing failed.
            manager.isSpeakerphoneOn = speakerWanted
        }
        pstnTranslationEngine?.speakerOn = speakerWanted
    }

    // Volume of the other party's original voice: off at or below the off threshold,
    // silenced while translation is heard in the gated range, ducked in fast mode above it.
    private fun applyOriginalVolume() {
        val percent = originalPercent
        var volume = percent / 100.0
        // Worked values: at 60 in fast mode with translation heard, the volume is 0.6 × 0.5 = 0.3.
        // At 30 it is 0.3 with no translation and 0.0 while one plays. At 150 outside fast mode it
        // is 1.5. At 10 it is always 0.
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
     * Boundaries match applyOriginalVolume: 0–10 gives "no original", 11–39 gives "original if not
     * translate", and 40–200 gives "all".
     */
    private fun originalModeCaption(percent: Int): String {
        if (percent <= ORIGINAL_OFF_PERCENT) return "no original"
        if (percent < ORIGINAL_GATED_UP_TO) return "original if not translate"
        return "all"
    }

    /**
     * Info-level log under the PstnFast tag, used for fast-mode tracing.
     */
    internal fun fl(message: String) = Log.i("PstnFast", message)

    /**
     * One-line snapshot of the fast-mode flags for logs. It shows only the first 8 characters of
     * the provider's call id, or null before a call exists.
     */
    internal fun fastState(): String {
        val call = provider?.currentPstnCallId()?.take(8)
        return "[started=$fastStarted sub=$fastSubMode listening=$fastListening held=$fastHeld " +
            "continuous=${fastContinuous != null} starting=$continuousStarting call=$call]"
    }

    /**
     * Marks the press as held first, then runs fastPhrase. fastPhrase ignores the press if
     * listening is already under way.
     */
    private fun fastPress() {
        fastHeld = true
        fastPhrase?.invoke()
    }

    /**
     * Releases the recognizer only for a press that was held, so a duplicate button-up does
     * nothing.
     */
    private fun fastRelease() {
        if (fastHeld) {
            fastHeld = false
            fastRecognizer?.release()
        }
    }

    /**
     * Reason for the last failed fast start, or null after a success. notReadyMessage turns it
     * into user text.
     */
    internal var fastLastError: String? = null

    private var fastPhrase: (() -> Unit)? = null

    private var fastTalkDown: (() -> Unit)? = null

    private var fastTalkUp: (() -> Unit)? = null

    /**
     * Set by setUpFastTranslation and cleared by stopFastTranslation, so no recovery can start
     * after fast mode is torn down.
     */
    internal var fastRecover: ((String) -> Unit)? = null

    /**
     * One-way flag set by renderTerminal. After it is set, fast-mode handlers, volume-key capture
     * and mode-toggle re-enabling all stand down.
     */
    internal var terminalReached: Boolean = false

    /**
     * Zero until the first Connected. It decides whether the pre-connect price is shown, starts
     * the timer, and gives the charged duration.
     */
    private var callConnectedAtMs: Long = 0L

    private var callTimerJob: Job? = null

    internal var translationTimerStartedAtMs: Long = 0L

    private var translationTimerJob: Job? = null

    /**
     * Removing the pending callback first means each mute call restarts the safety window. For
     * example, mutes at 0 s and 2 s unmute at 4.5 s unless setLineVoiceOff(false) comes sooner.
     */
    internal fun setLineVoiceOff(off: Boolean) {
        lineHandler.removeCallbacks(lineVoiceBack)
        if (off) {
            if (fastStarted && !terminalReached) {
                // Mutes only in fast mode before the call ends, and records the mute only if the
                // provider reports success, so the unmute branch never undoes a mute that did not
                // happen.
                if (provider?.setCallMicMuted(true) == true) {
                    if (!lineVoiceOff) {
                        Log.d("PstnFast", "translation on the line - my voice in the call off")
                    }
                    lineVoiceOff = true
                    lineHandler.postDelayed(lineVoiceBack, LINE_VOICE_SAFETY_MS)
                }
            }
        } else if (lineVoiceOff) {
            // Unmutes only if this method muted, leaving a mute from elsewhere untouched.
            lineVoiceOff = false
            provider?.setCallMicMuted(false)
            Log.d("PstnFast", "translation finished on the line - my voice in the call back on")
        }
    }

    /**
     * on = true asks the engine to capture the phone microphone. on = false stops that capture.
     * When there is no engine, or the capture fails to start, only a warning is logged and the
     * flag stays off.
     */
    internal fun originalOff(on: Boolean) {
        if (on == micUplinkOn) return
        if (on) {
            val engine = pstnTranslationEngine
            if (engine?.startMicUplink() == true) {
                micUplinkOn = true
                // Runs on the UI thread, and micUplinkOn is checked again because the uplink may
                // have been switched off while the callback waited.
                engine.onMicSilent = {
                    activity?.runOnUiThread {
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
            micUplinkOn = false
            pstnTranslationEngine?.stopMicUplink()
        }
    }

    /**
     * Runs before any view exists. It reads every argument, so the language fields are set before
     * onViewCreated wires translation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        isCancelable = false
        phoneNumber = arguments?.getString(ARG_PHONE_NUMBER) ?: ""
        displayName = arguments?.getString(ARG_DISPLAY_NAME)
        ownLanguageName = arguments?.getString(ARG_OWN_LANGUAGE_NAME)
        ownLanguageIso = arguments?.getString(ARG_OWN_LANGUAGE_ISO)
        peerLanguageName = arguments?.getString(ARG_PEER_LANGUAGE_NAME)
        peerLanguageIso = arguments?.getString(ARG_PEER_LANGUAGE_ISO)
        val incomingCallId = arguments?.getString(ARG_INCOMING_CALL_ID)
        // An answered call with no language arguments loads the last stored pair. A call placed
        // from the app relies on the pair passed in.
        if (incomingCallId != null && ownLanguageName == null) loadIncomingLanguagePair()
    }

    /**
     * The four language fields change only when the stored pair and both matching server languages
     * are all found. Any missing piece leaves them as they were.
     */
    private fun loadIncomingLanguagePair() {
        lifecycleScope.launch {
            val uid = sessionManager.getCurrentUserId()
            val stored = PstnLanguagePairStore.load(requireContext(), uid) ?: return@launch
            val langs = runCatching { api.getLanguages() }
                .getOrNull()?.takeIf { it.isSuccessful }?.body().orEmpty()
            val own = langs.firstOrNull { it.code == stored.ownCode } ?: return@launch
            val peer = langs.firstOrNull { it.code == stored.peerCode } ?: return@launch
            ownLanguageName = own.name
            // The languages' code2 values fill the ISO fields that startFastOnce sends to the
            // server.
            ownLanguageIso = own.code2
            peerLanguageName = peer.name
            peerLanguageIso = peer.code2
        }
    }

    /**
     * The width cap is applied each time the dialog starts. The key listener goes on the dialog
     * itself, so it sees hardware keys before the system volume does.
     */
    override fun onStart() {
        super.onStart()
        dialog?.let { capWidthToAppColumn(it, requireContext(), -1) }
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (fastTranslationOn && keyCode == KeyEvent.KEYCODE_VOLUME_UP && !terminalReached) {
                // Only the first down event counts, so auto-repeat while the key is held does not
                // restart push-to-talk. Returning true for both down and up keeps the key from
                // changing the volume.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    fastTalkDown?.invoke()
                }
                if (event.action == KeyEvent.ACTION_UP) {
                    fastTalkUp?.invoke()
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Inflates the binding; _binding stays set until onDestroyView.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentPstnCallBinding.inflate(inflater, container, false)
        return binding.root
    }


    /**
     * The order matters here: the audio manager comes before the sliders, and every listener is
     * wired before the provider is created, so early call-state callbacks find a ready screen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        appContext = requireContext().applicationContext
        // The token is applied before any request below, because each launch uses the same client.
        sessionManager.authToken?.let { RetrofitClient.configure(it) }
        audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Clear any mic-mute a previous/other surface may have left on — our mute toggle must
        // start from a known live-mic state.
        try { audioManager?.isMicrophoneMute = false } catch (_: Throwable) {}
        // Tone volume 70 on the voice-call stream. If creation throws, the field stays null and
        // playDtmfTone then plays nothing.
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
            // A failed rate lookup shows nothing. A country returned by the server is appended to
            // the number, for example "+49301234 (Germany)".
            val apiRate = runCatching { api.getOutboundRate(phoneNumber) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()
            // Show the resolved country next to the number when the server returned one.
            apiRate?.country?.takeIf { it.isNotBlank() }?.let { c ->
                if (isAdded) binding.pstnNumberText.text = "$phoneNumber ($c)"
            }
            // The pre-connect estimate is written only while callConnectedAtMs is 0, so a late
            // reply cannot replace the price that renderActive shows after connecting.
            if (apiRate != null && isAdded && callConnectedAtMs == 0L) {
                binding.pstnLiveCostText.text =
                    "App. call price: " + approxPrice(apiRate.ratePerMinute) + "/min"
                binding.pstnLiveCostText.visibility = View.VISIBLE
            }
        }

        // "From: <X>" — the caller-ID number this call dials out as. A failed/absent
        // credential just leaves the row hidden.
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure, or a blank number, keeps the row hidden.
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
            // The avatar shows the first letter after trimming, upper-cased, so " maria" shows
            // "M". A name that is blank is already excluded above.
            binding.pstnAvatarInitial.text = shownName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "#"
        } else {
            binding.pstnAvatarInitial.text = "#"
            // '#' stays unless the number resolves to a country, in which case its flag emoji
            // replaces it.
            PhoneNumberFormat.isoOfNumber(phoneNumber)?.let {
                binding.pstnAvatarInitial.text = CountryDialingCodes.flagEmoji(it)
            }
        }

        val activeGreen = ColorStateList.valueOf(Color.parseColor("#1B4D1E"))
        val lowBalanceGray = ColorStateList.valueOf(Color.parseColor("#BDBDBD"))

        // Balance below $2.00 marks translation as low-balance.
        viewLifecycleOwner.lifecycleScope.launch {
            val p = runCatching { api.getProfile() }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            if (!isAdded || _binding == null || p == null) return@launch
            // For example, a balance of 199 cents marks translation as low and 200 does not. The
            // toggles are then repainted with the new state.
            translationBalanceLow = p.balanceCents < 200L
            syncToggle(activeGreen, lowBalanceGray, binding.pstnTranslateToggle, pstnTranslationOn)
            refreshModeToggles(activeGreen, lowBalanceGray)
        }

        // Local state captured by the click lambda. It starts false to match the mute reset above.
        var micMuted = false
        binding.pstnMuteToggle.setOnClickListener {
            micMuted = !micMuted
            // Sets the system-wide microphone mute; onDestroyView always clears it again.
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
        // Lets startFastOnce reach addChatDateHeader through a reference.
        chatDateHeader = ::addChatDateHeader

        // When translation is already on, the click goes straight to the off branch. Turning it on
        // first passes the $2 balance check in setGatedClickListener.
        setGatedClickListener(binding.pstnTranslateToggle, { pstnTranslationOn }) {
            val callId = provider?.currentPstnCallId()
            if (callId == null) {
                Toast.makeText(requireContext(), "Translation is not available for this call", Toast.LENGTH_SHORT).show()
                return@setGatedClickListener
            }
            if (!pstnTranslationOn) {
                // The button is disabled before the start request is sent, so a second tap cannot
                // start another one.
                binding.pstnTranslateToggle.isEnabled = false
                ensureEngine(activeGreen, lowBalanceGray, callId)
                viewLifecycleOwner.lifecycleScope.launch { startPstnTranslation(callId, activeGreen, lowBalanceGray) }
            } else {
                // Turning translation off clears both mode flags before stopping the engine, and
                // nulls the engine so the next ensureEngine builds a fresh one.
                pstnTranslationOn = false
                syncToggle(activeGreen, lowBalanceGray, binding.pstnTranslateToggle, false)
                stopTranslationTimer()
                // Turning translation off tears down both modes and the engine.
                pstnAudioOn = false
                pstnOutgoingOn = false
                stopOutgoingTimer()
                refreshModeToggles(activeGreen, lowBalanceGray)
                pstnTranslationEngine?.stop()
                pstnTranslationEngine = null
                viewLifecycleOwner.lifecycleScope.launch { stopPstnTranslation(callId) }
            }
        }

        // Assigned below; the mode toggles and two-way translation call them through these refs.
        val startListening = Ref.ObjectRef<(String) -> Unit>().apply { element = {} }
        val stopListening = Ref.ObjectRef<() -> Unit>().apply { element = {} }

        // Outgoing-mode toggle. A locked tap is swallowed, an accepted tap locks both modes, and a
        // denied balance check unlocks them at once.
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
            // and turning it on starts two-way translation, which starts listening.
            val pcid = provider?.currentPstnCallId()
            // Off path: it stops the timer, playback and microphone capture locally, then tells
            // the server. The lock set on tap expires through lockModes' 5-second job.
            if (pstnOutgoingOn) {
                pstnOutgoingOn = false
                stopOutgoingTimer()
                stopListening.element()
                originalOff(false)
                if (pcid != null) viewLifecycleOwner.lifecycleScope.launch { stopPstnOutgoingTranslation(pcid) }
            } else if (pcid != null) {
                // The press time is passed on so the later unlock can be measured from the tap,
                // not from when the request finishes.
                val pressedAt = System.currentTimeMillis()
                viewLifecycleOwner.lifecycleScope.launch {
                    startPstnTwoWayTranslation(stopListening, startListening, pcid, pressedAt, activeGreen, lowBalanceGray)
                }
            }
            refreshModeToggles(activeGreen, lowBalanceGray)
        }

        // Playback toggle. It counts as active while either mode is on, so turning it off never
        // passes the balance gate.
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
            // With no provider call id, a tap only locks the buttons, which unlock after 5
            // seconds.
            if (pstnAudioOn) {
                stopListening.element()
            } else {
                provider?.currentPstnCallId()?.let { startListening.element(it) }
            }
        }

        // Makes sure the engine exists, enables translated playback and marks the mode on. A null
        // engine, which happens when there is no token, leaves everything off.
        startListening.element = start@{ pstnCallId ->
            val engine = ensureEngine(activeGreen, lowBalanceGray, pstnCallId)
            if (engine == null) {
                Log.w("PstnTranslation", "ensureEngine returned null - token missing?")
                return@start
            }
            engine.audioPlaybackEnabled = true
            pstnAudioOn = true
            refreshModeToggles(activeGreen, lowBalanceGray)
            // Any earlier loop is cancelled so only one reapplies the original volume, every 500
            // ms while playback stays on.
            originalQuietJob?.cancel()
            originalQuietJob = viewLifecycleOwner.lifecycleScope.launch {
                // Keep the original call audio at its own level while the translation plays.
                while (pstnAudioOn) {
                    applyOriginalVolume()
                    delay(500)
                }
            }
            syncTranslationVolumeSlider(true)
            // The server hears about playback once per fragment, even if the mode is toggled
            // repeatedly.
            if (!pstnAudioEnabledReported) {
                pstnAudioEnabledReported = true
                viewLifecycleOwner.lifecycleScope.launch {
                    markPstnAudioEnabled(pstnCallId)
                }
            }
        }
        // Undoes startListening. After the loop stops, the original volume is applied once more so
        // it settles at the slider level.
        stopListening.element = {
            pstnAudioOn = false
            refreshModeToggles(activeGreen, lowBalanceGray)
            pstnTranslationEngine?.audioPlaybackEnabled = false
            originalQuietJob?.cancel()
            originalQuietJob = null
            applyOriginalVolume()
            syncTranslationVolumeSlider(false)
        }

        // In fast mode, setUpFastTranslation replaces the listeners set above on two of the mode
        // buttons and disables the main translate toggle.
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
            // Each keypad button's tag must be a non-empty String. Its first character is both
            // played locally and sent into the call.
            button.setOnClickListener {
                val digit = button.tag as String
                playDtmfTone(digit[0])
                provider?.sendDtmf(digit[0])
            }
        }

        // The screen ends at once instead of waiting for the provider. The Ended state the
        // provider reports later is ignored by renderTerminal's guard.
        binding.pstnEndCallButton.setOnClickListener { v ->
            v.playSoundEffect(0)
            provider?.endCall()
            renderTerminal(PstnCallState.Ended)
        }

        // The provider runs in the view's lifecycle scope, so its coroutines stop when the view is
        // destroyed.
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
    /**
     * Three looks. On shows green with a white icon. Off with a low balance shows grey tint, 0.55
     * alpha and a grey icon. Plain off clears the tint and uses the theme text colour.
     */
    internal fun syncToggle(
        active: ColorStateList?,
        inactive: ColorStateList?,
        button: View,
        wantsOn: Boolean,
    ) {
        // With a low balance an inactive toggle is shown greyed out
        val locked = translationBalanceLow && !wantsOn
        button.backgroundTintList = if (wantsOn) active else if (locked) inactive else null
        button.alpha = if (locked) 0.55f else 1f
        val iconColor = when {
            wantsOn -> Color.WHITE
            locked -> Color.parseColor("#757575")
            else -> requireContext().getColor(R.color.neu_text)
        }
        // Image buttons get their icon tinted and text buttons get their text coloured. Any other
        // view keeps its content colour.
        when (button) {
            is ImageButton -> button.imageTintList = ColorStateList.valueOf(iconColor)
            is Button -> button.setTextColor(iconColor)
        }
    }

    /**
     * The playback button shows as on only when outgoing mode is off, because outgoing mode
     * already implies playback.
     */
    internal fun refreshModeToggles(
        active: ColorStateList?,
        inactive: ColorStateList?,
    ) {
        syncToggle(active, inactive,
            binding.pstnTranslateAudioToggle,
            pstnAudioOn && !pstnOutgoingOn)
        syncToggle(active, inactive,
            binding.pstnTranslateOutgoingToggle, pstnOutgoingOn)

        // While locked, both buttons turn amber, dimmed and disabled, overriding the colours just
        // set. After the call ends they are never re-enabled.
        if (modesLocked) {
            val transition = ColorStateList.valueOf(Color.parseColor("#E0A030"))
            listOf(binding.pstnTranslateAudioToggle,
                binding.pstnTranslateOutgoingToggle
            ).forEach { button ->
                button.backgroundTintList = transition
                button.alpha = 0.8f
                button.isEnabled = false
                (button as? ImageButton)?.imageTintList = ColorStateList.valueOf(Color.WHITE)
                button.setTextColor(Color.WHITE)
            }
        } else if (!terminalReached) {
            binding.pstnTranslateAudioToggle.isEnabled = true
            binding.pstnTranslateOutgoingToggle.isEnabled = true
        }
    }

    /**
     * Locks both mode buttons and schedules a 5-second unlock, cancelling any unlock already
     * pending so only the newest one runs.
     */
    internal fun lockModes(
        active: ColorStateList?,
        inactive: ColorStateList?,
    ) {
        modesLocked = true
        modesUnlockJob?.cancel()
        refreshModeToggles(active, inactive)
        modesUnlockJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(5000)
            modesLocked = false
            if (_binding != null) {
                refreshModeToggles(active, inactive)
            }
        }
    }

    /**
     * Cancels the pending unlock and clears the lock at once.
     */
    internal fun unlockNow(
        active: ColorStateList?,
        inactive: ColorStateList?,
    ) {
        modesUnlockJob?.cancel()
        modesLocked = false
        if (_binding != null) refreshModeToggles(active, inactive)
    }

    /**
     * Unlocks once at least minMs have passed since startedAtMs. For example, a start at 1000 with
     * minMs 2500, called at 2000, waits 1500 ms. A start already past the minimum waits 0.
     */
    internal fun unlockModesAfter(
        active: ColorStateList?,
        inactive: ColorStateList?,
        minMs: Long,
        startedAtMs: Long,
    ) {
        val remaining = (startedAtMs + minMs - System.currentTimeMillis()).coerceAtLeast(0L)
        modesUnlockJob?.cancel()
        modesUnlockJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(remaining)
            modesLocked = false
            if (_binding != null) refreshModeToggles(active, inactive)
        }
    }

    /**
     * Swaps the speaker icon and repaints the toggle for the current speakerWanted.
     */
    internal fun showSpeaker(
        active: ColorStateList?,
        inactive: ColorStateList?,
    ) {
        binding.pstnSpeakerToggle.setImageResource(
            if (speakerWanted) R.drawable.ic_speaker else R.drawable.ic_speaker_off
        )
        syncToggle(active, inactive, binding.pstnSpeakerToggle, speakerWanted)
    }

    /**
     * Creates the own-speech bubble on first use, at index 0 of the container, then rewrites its
     * text on each update.
     */
    internal fun addOrUpdateLiveBubble(text: String) {
        if (_binding == null) return
        val container = binding.pstnTranslationChatContainer
        var bubble = currentLiveChatBubble
        if (bubble == null) {
            bubble = TextView(requireContext()).apply {
                textSize = 13f
                setPadding(0, 4, 0, 4)
                setTextColor(requireContext().getColor(R.color.neu_text))
                // In fast mode the bubble is styled as this phone's line. Whether it opens a new
                // labelled block is stored in its tag, and lastChatSpeaker becomes 1.
                if (fastTranslationOn) {
                    val showOriginal = lastChatSpeaker != 1
                    tag = showOriginal
                    styleChatLine(this, true, showOriginal)
                    lastChatSpeaker = 1
                }
            }
            container.addView(bubble, 0)
            currentLiveChatBubble = bubble
        }
        // Fast-mode text has the heard words on the first line and the translation after the first
        // newline. "Hallo\nHello" splits into those two parts, and text with no newline has no
        // translation line.
        val displayText = if (fastTranslationOn) {
            val showOriginal = bubble.tag as? Boolean ?: false
            chatLineText(
                mine = true,
                opensBlock = showOriginal,
                speaker = "",
                heard = text.substringBefore('\n'),
                translation = text.substringAfter('\n', ""),
            )
        } else {
            text
        }
        bubble.text = displayText
        val view: TextView = bubble
        // Posted so the bubble has been laid out. The scroll then moves so the bubble's bottom
        // meets the scroll bottom, never above 0.
        binding.pstnTranslationChatScroll.post {
            if (_binding == null) return@post
            val maxY = (view.bottom - binding.pstnTranslationChatScroll.height)
                .coerceAtLeast(0)
            binding.pstnTranslationChatScroll.scrollTo(0, maxY)
        }
    }

    /**
     * The last text is written, then the bubble is let go so the next speech creates a new one.
     */
    internal fun finishLiveBubble(text: String) {
        if (_binding == null) return
        addOrUpdateLiveBubble(text)
        currentLiveChatBubble = null
    }

    /**
     * Shows or updates the other party's line for one id. A line whose recognition was lost with
     * no text is removed instead.
     */
    internal fun showPeerLine(
        id: String,
        prefix: String,
        original: String,
        translation: String?,
        isRecognitionLost: Boolean,
    ) {
        if (_binding == null) return
        val container = binding.pstnTranslationChatContainer
        var bubble = peerLineBubbles[id]
        if (original.isBlank() && isRecognitionLost) {
            if (bubble != null) container.removeView(bubble)
            peerLineBubbles.remove(id)
            return
        }
        if (bubble == null) {
            bubble = TextView(requireContext()).apply {
                textSize = 13f
                setPadding(0, 4, 0, 4)
                setTextColor(requireContext().getColor(R.color.neu_text))
                // The tag and lastChatSpeaker work as in addOrUpdateLiveBubble, with 2 for the
                // other party.
                val showOriginal = lastChatSpeaker != 2
                tag = showOriginal
                styleChatLine(this, false, showOriginal)
                lastChatSpeaker = 2
            }
            container.addView(bubble, 0)
            peerLineBubbles[id] = bubble
        }
        val showOriginal = bubble.tag as? Boolean ?: false
        bubble.text = chatLineText(
            mine = false,
            opensBlock = showOriginal,
            speaker = prefix,
            heard = original,
            translation = translation,
        )
        // Peer updates scroll back to the top of the chat.
        binding.pstnTranslationChatScroll.post {
            if (_binding == null) return@post
            binding.pstnTranslationChatScroll.scrollTo(0, 0)
        }
    }

    /**
     * Adds one timestamp line per fragment, at index 0, the first time translation starts. Later
     * calls return early.
     */
    internal fun addChatDateHeader() {
        if (_binding == null || chatDateAdded) return
        chatDateAdded = true
        // Day.month.year, two spaces, then hours:minutes in the device's default locale.
        val dateText = java.text.SimpleDateFormat("dd.MM.yyyy  HH:mm", java.util.Locale.getDefault()).format(java.util.Date())
        binding.pstnTranslationChatContainer.addView(
            TextView(requireContext()).apply {
                text = dateText
                textSize = 12f
                setPadding(0, 4, 0, 6)
                setTextColor(requireContext().getColor(R.color.neu_text))
                alpha = 0.6f
            }, 0
        )
    }

    /**
     * Restarts the count from now. The loop updates mm:ss every second until cancelled, so 125
     * seconds shows "02:05".
     */
    internal fun startTranslationTimer() {
        translationTimerJob?.cancel()
        translationTimerStartedAtMs = System.currentTimeMillis()
        binding.pstnTranslationTimerText.visibility = View.VISIBLE
        translationTimerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                val s = ((System.currentTimeMillis() - translationTimerStartedAtMs) / 1000L).toInt()
                if (_binding != null) {
                    binding.pstnTranslationTimerText.text = "%02d:%02d".format(s / 60, s % 60)
                }
                delay(1000)
            }
        }
    }

    internal fun stopTranslationTimer() {
        translationTimerJob?.cancel()
        translationTimerJob = null
        if (_binding != null) {
            binding.pstnTranslationTimerText.visibility = View.GONE
        }
    }

    /**
     * Same as the translation timer, but for outgoing mode and its own text view.
     */
    internal fun startOutgoingTimer() {
        outgoingTimerJob?.cancel()
        outgoingTimerStartedAtMs = System.currentTimeMillis()
        binding.pstnOutgoingTimerText.visibility = View.VISIBLE
        outgoingTimerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                val s = ((System.currentTimeMillis() - outgoingTimerStartedAtMs) / 1000L).toInt()
                if (_binding != null) {
                    binding.pstnOutgoingTimerText.text = "%02d:%02d".format(s / 60, s % 60)
                }
                delay(1000)
            }
        }
    }

    /**
     * Stopping outgoing mode also stops microphone capture, so every path that ends the mode gets
     * it for free.
     */
    internal fun stopOutgoingTimer() {
        originalOff(false)
        outgoingTimerJob?.cancel()
        outgoingTimerJob = null
        if (_binding != null) {
            binding.pstnOutgoingTimerText.visibility = View.GONE
        }
    }

    /**
     * An existing engine is returned whatever peer and colours are passed. Without an auth token
     * no engine is built and null is returned.
     */
    internal fun ensureEngine(
        active: ColorStateList?,
        inactive: ColorStateList?,
        peer: String,
    ): PstnTranslationAudioEngine? {
        pstnTranslationEngine?.let { return it }
        val token = sessionManager.authToken ?: return null
        // In fast mode the engine is told to play on the call stream. The speaker choice is copied
        // to it before start.
        val engine = PstnTranslationAudioEngine(
            RetrofitClient.baseUrl(),
            token,
            peer,
            PstnEngineListener(this, active, inactive),
            playOnCallStream = fastTranslationOn,
        )
        pstnTranslationEngine = engine
        engine.speakerOn = speakerWanted
        engine.start()
        return engine
    }

    /**
     * A missing call id unlocks and shows a toast. If outgoing mode is on, the tap stops it;
     * otherwise it starts it. Either way the buttons unlock no sooner than 2.5 s after the tap.
     */
    internal fun toggleTranslation(
        stopAudio: Ref.ObjectRef<() -> Unit>,
        audioOn: Ref.ObjectRef<(String) -> Unit>,
        active: ColorStateList?,
        inactive: ColorStateList?,
        view: View,
    ) {
        val now = System.currentTimeMillis()
        val callId = provider?.currentPstnCallId()
        if (callId == null) {
            unlockNow(active, inactive)
            Toast.makeText(requireContext(), "Translation is not available for this call", Toast.LENGTH_SHORT).show()
            return
        }

        // The stop request is fire-and-forget with errors ignored. Playback is stopped too if it
        // was running.
        if (pstnOutgoingOn) {
            lockModes(active, inactive)
            pstnOutgoingOn = false
            stopOutgoingTimer()
            refreshModeToggles(active, inactive)
            viewLifecycleOwner.lifecycleScope.launch {
                runCatching {
                    api.stopPstnOutgoingTranslation(PstnTranslationStartRequest(callId))
                }
            }
            if (pstnAudioOn) stopAudio.element()
            // For example, with the stop finishing 300 ms after the tap, the buttons unlock 2.2
            // seconds later.
            unlockModesAfter(active, inactive, minMs = 2500, startedAtMs = now)
            return
        }

        // Playback and the engine start before the server is asked, so translated audio can arrive
        // as soon as the mode is accepted.
        lockModes(active, inactive)
        ensureEngine(active, inactive, callId)
        if (!pstnAudioOn) audioOn.element(callId)
        viewLifecycleOwner.lifecycleScope.launch {
            val started = try {
                val response = api.startPstnOutgoingTranslation(
                    PstnTranslationStartRequest(callId)
                )
                // Counts as started only with a successful response. Any exception counts as a
                // failure.
                response.isSuccessful
            } catch (_: Exception) {
                false
            }
            if (started) {
                pstnOutgoingOn = true
                startOutgoingTimer()
                addChatDateHeader()
                refreshModeToggles(active, inactive)
            } else {
                Toast.makeText(
                    requireContext(),
                    "Translation is not available for this call",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            unlockModesAfter(active, inactive, minMs = 2500, startedAtMs = now)
        }
    }

    /**
     * Any earlier error text is hidden on every non-terminal state.
     */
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
                        previousAudioMode = it.mode
                        previousSpeakerphoneState = it.isSpeakerphoneOn
                        it.mode = AudioManager.MODE_IN_COMMUNICATION
                    }
                    BluetoothCallAudio.onCallAudioStarted()
                    if (speakerWanted) applySpeaker()
                    // The rate is fetched again and kept in currentRate, and the price line is
                    // shown for the connected call.
                    viewLifecycleOwner.lifecycleScope.launch {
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
     * Always a dot decimal with four places, for example 0.0123 → "$0.0123" and 0.5 → "$0.5000".
     */
    private fun approxPrice(ratePerMinute: Double): String =
        String.format(Locale.US, "$%.4f", ratePerMinute)

    /**
     * Fast mode takes over the classic buttons. The outgoing toggle becomes the continuous-speech
     * button, the playback toggle becomes push-to-talk, and the main translate toggle is disabled
     * and dimmed.
     */
    private fun setUpFastTranslation(
        engineFor: (pstnCallId: String) -> PstnTranslationAudioEngine?,
        showLive: (source: String) -> Unit,
        showFinal: (translated: String) -> Unit,
    ) {
        val vocalButton = binding.pstnTranslateOutgoingToggle
        val continuousButton = binding.pstnTranslateToggle
        val phraseButton = binding.pstnTranslateAudioToggle
        continuousButton.apply { isEnabled = false; alpha = 0.35f }

        // busy is true while a server start is pending and paints both buttons yellow. commandBusy
        // is a short cooldown after each command. recovering keeps recoveries from overlapping.
        val busy = Ref.BooleanRef()
        val commandBusy = Ref.BooleanRef()
        // Assigned further down. The lambdas call it through a wrapper, so they see the final
        // value.
        var restorePaint: () -> Unit = {}
        val recovering = Ref.BooleanRef()
        // Starts at most one recovery at a time, and none after the call ends or the view is gone.
        fastRecover = { reason ->
            if (!recovering.element && !terminalReached && _binding != null) {
                recovering.element = true
                viewLifecycleOwner.lifecycleScope.launch {
                    recoverFastTranslation(
                        this@PstnCallScreenFragment, reason, recovering, engineFor, fastBusy = busy,
                        button = vocalButton, button1 = phraseButton, repaint = { restorePaint() },
                    )
                }
            }
        }
        // Ignores new presses while already listening. Otherwise it paints the talk button amber
        // and starts speech recognition in the view scope.
        fastPhrase = what@{
            if (fastListening || terminalReached) return@what
            fastListening = true
            paint(phraseButton, busy, "#E0A030")
            viewLifecycleOwner.lifecycleScope.launch {
                startFastSpeech(
                    this@PstnCallScreenFragment, engineFor, fastBusy = busy, button = vocalButton,
                    button1 = phraseButton, repaint = { restorePaint() }, showLive = showLive,
                )
            }
        }

        restorePaint = { paintButtons(this, phraseButton, vocalButton, busy) }

        // Ignored while a start or cooldown is running. A press before fast mode has started marks
        // both buttons busy, and it stops continuous speech, because the two modes are not used
        // together.
        fastTalkDown = {
            fl("button 1 down ${fastState()} busy=${busy.element} command=${commandBusy.element}")
            if (!terminalReached && !busy.element && !commandBusy.element) {
                if (!fastStarted) setBusy(vocalButton, phraseButton, restorePaint, busy, true)
                if (fastContinuous != null) stopContinuous(this, vocalButton, busy)
                fastPress()
                paintButtons(this, phraseButton, vocalButton, busy)
            }
        }

        // The held state is read before the release, so only a real press triggers the 600 ms
        // cooldown.
        fastTalkUp = {
            fl("button 1 up ${fastState()}")
            val lifecycleHeld = fastHeld
            fastRelease()
            if (lifecycleHeld) commandBusyFor(vocalButton, phraseButton, restorePaint, busy, commandBusy, 600)
            paintButtons(this, phraseButton, vocalButton, busy)
        }

        // The touch listener consumes every event, so the click listener set on this button
        // earlier never fires. ACTION_CANCEL also counts as a release so the recognizer is not
        // left held.
        phraseButton.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { v.playSoundEffect(SoundEffectConstants.CLICK); v.isPressed = true; fastTalkDown?.invoke() }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.isPressed = false; fastTalkUp?.invoke() }
            }
            true
        }

        // Replaces the balance-gated listener set in onViewCreated. A tap during a start asks for
        // a cancel, a tap while running stops with a 700 ms cooldown, and a tap while idle
        // switches to continuous speech.
        vocalButton.setOnClickListener {
            it.playSoundEffect(SoundEffectConstants.CLICK)
            fl("button 2 pressed ${fastState()} busy=${busy.element} command=${commandBusy.element}")
            if (terminalReached || busy.element || commandBusy.element) return@setOnClickListener
            if (continuousStarting) {
                continuousCancel = true
            } else if (fastContinuous != null) {
                setCommandBusy(vocalButton, phraseButton, restorePaint, busy, commandBusy, true)
                stopContinuous(this, vocalButton, busy)
                commandBusyFor(vocalButton, phraseButton, restorePaint, busy, commandBusy, 700)
            } else {
                setCommandBusy(vocalButton, phraseButton, restorePaint, busy, commandBusy, true)
                fastHeld = false
                fastRecognizer?.stop()
                fastListening = false
                // Before the first start both buttons are marked busy; ensureStarted clears this
                // when the start finishes.
                if (!fastStarted) setBusy(vocalButton, phraseButton, restorePaint, busy, true)
                startContinuous(this, engineFor, busy, phraseButton, vocalButton, restorePaint, showLive, commandBusy)
            }
            paintButtons(this, phraseButton, vocalButton, busy)
        }
    }

    /**
     * Does nothing while busy, so the yellow busy look stays. A null colour clears the tint.
     */
    internal fun tint(busyRef: Ref.BooleanRef, view: View, color: String?) {
        if (busyRef.element) return
        view.backgroundTintList = color?.let { ColorStateList.valueOf(Color.parseColor(it)) }
    }

    /**
     * A null colour means green when push-to-talk is armed (sub-mode 1 after a start), otherwise
     * no tint.
     */
    internal fun paint(button: Button, busyRef: Ref.BooleanRef, color: String?) =
        tint(busyRef, button, color ?: if (fastSubMode == 1 && fastStarted) "#1B4D1E" else null)

    internal fun paintButton2(button: Button, busyRef: Ref.BooleanRef, on: Boolean) =
        tint(busyRef, button, if (on) "#1B4D1E" else null)

    /**
     * The colours follow only busyRef. The command flag changes no colour; setting it just
     * triggers a repaint.
     */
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

    internal fun setBusy(
        firstButton: Button,
        secondButton: Button,
        restorePaint: () -> Unit,
        busyRef: Ref.BooleanRef,
        value: Boolean,
    ) {
        busyRef.element = value
        showButtonsBusy(firstButton, secondButton, restorePaint, busyRef)
    }

    internal fun setCommandBusy(
        firstButton: Button,
        secondButton: Button,
        restorePaint: () -> Unit,
        busyRef: Ref.BooleanRef,
        commandRef: Ref.BooleanRef,
        value: Boolean,
    ) {
        commandRef.element = value
        showButtonsBusy(firstButton, secondButton, restorePaint, busyRef)
    }

    // Marks the command buttons busy and releases them after the given time
    private fun commandBusyFor(
        button1: Button,
        button2: Button,
        pendingAction: () -> Unit,
        stateFlag: Ref.BooleanRef,
        commandBusy: Ref.BooleanRef,
        durationMs: Long
    ) {
        setCommandBusy(button1, button2, pendingAction, stateFlag, commandBusy, true)
        lineHandler.postDelayed({
            setCommandBusy(button1, button2, pendingAction, stateFlag, commandBusy, false)
        }, durationMs)
    }

    /**
     * Does nothing when no engine can be built. Otherwise it sets the playback gain and enables
     * playback. Each playing change updates translationHeard and, while fast mode runs, re-applies
     * the original volume so the original ducks under the translation.
     */
    private fun configureFastEngine(
        engine: (String) -> com.dravelix.app.domain.PstnTranslationAudioEngine?,
        lineCallId: String
    ) {
        val eng = engine(lineCallId) ?: return
        // Raise the level of the played translation
        eng.translatedGain = 2.005714285714286
        eng.audioPlaybackEnabled = true
        eng.onPlayingChanged = { playing ->
            translationHeard = playing
            if (fastStarted && !terminalReached) applyOriginalVolume()
        }
    }

    /**
     * Returns true at once if fast mode is already running, after configuring the engine again.
     * Otherwise it asks the server to start, trying at most four times, and sets fastLastError for
     * every failure.
     */
    internal suspend fun startFastOnce(
        engine: (String) -> com.dravelix.app.domain.PstnTranslationAudioEngine?
    ): Boolean {
        val fastLineCallId = provider?.currentPstnCallId()
        if (fastLineCallId == null) {
            fastLastError = "the call is not ready"
            fl("start: no call id yet")
            return false
        }
        if (fastStarted) {
            // Already running: only the engine is configured again
            fl("start: already running - socket checked ${fastState()}")
            configureFastEngine(engine, fastLineCallId)
            return true
        }
        fl("start: asking the server ${fastState()}; call audio: ${provider?.negotiatedAudio()}")
        val start = android.os.SystemClock.elapsedRealtime()
        // Keeps the last response so the code after the loop can tell a success break from running
        // out of tries.
        var lastResp: retrofit2.Response<com.dravelix.app.network.PstnFastStartResponse>? = null
        // Up to 4 attempts
        for (attempt in 1 until 5) {
            val resp = try {
                api.startPstnFastTranslation(
                    com.dravelix.app.network.PstnFastStartRequest(
                        fastLineCallId,
                        ownLanguageName,
                        ownLanguageIso,
                        peerLanguageName,
                        peerLanguageIso
                    )
                )
            } catch (_: Throwable) { null }
            lastResp = resp
            if (resp?.isSuccessful == true) break
            val first = resp?.code()
            val body = resp?.errorBody()?.string()
            // A missing response reads "no connection to the server". Otherwise the error body's
            // "error" field is used, so a 503 with {"error":"busy"} gives "503 busy", and a body
            // without the field gives "503".
            val why = when {
                resp == null -> "no connection to the server"
                body != null -> try {
                    org.json.JSONObject(body).optString("error")
                } catch (_: Throwable) { null }
                else -> null
            }
            fastLastError = if (resp == null) why
            else "${first} ${why.orEmpty()}".trim()
            android.util.Log.w("PstnFast", "start failed (attempt $attempt): $fastLastError")
            // 402: prompt a top-up; no retry
            if (first == 402 && _binding != null) {
                // The balance shown in the top-up dialog comes from a fresh profile fetch, or 0 if
                // that fails. A 402 ends the start with no retry.
                val prof = try { api.getProfile() } catch (_: Throwable) { null }
                val ubody = if (prof?.isSuccessful == true) prof.body() else null
                com.dravelix.app.ui.common.TopUpBalanceDialog.show(
                    requireContext(),
                    ubody?.balanceCents ?: 0L,
                    ubody?.balanceCurrency,
                    "Translation needs a balance of at least \$2."
                )
                return false
            }
            // Below 500 (except 409) is not transient -> immediate fail, no retry
            val transient = resp == null || first == 409 || (first ?: 0) >= 500
            if (!transient) return false
            // Pauses 1.2 s between tries but not after the fourth. For example, 503, 503 then 200
            // succeeds on the third try after about 2.4 s of waiting.
            if (attempt < 4) delay(1200)
        }
        // On success the engine is configured before fastStarted becomes true, then the original
        // volume, chat panel and date header follow.
        val ok = lastResp
        if (ok?.isSuccessful == true) {
            fastLastError = null
            val ms = android.os.SystemClock.elapsedRealtime() - start
            fl(
                "start: server ready in $ms ms (languages: this phone " +
                    "$ownLanguageName/$ownLanguageIso, other party $peerLanguageName/$peerLanguageIso)"
            )
            val body = ok.body()
            fastOwnIso = body?.ownIso ?: ownLanguageIso
            configureFastEngine(engine, fastLineCallId)
            fastStarted = true
            applyOriginalVolume()
            if (_binding != null) showChatPanel()
            chatDateHeader?.invoke()
            // A fresh, unset flag is passed so the busy check in tint cannot block this repaint.
            if (_binding != null) paint(binding.pstnTranslateAudioToggle, Ref.BooleanRef(), null)
            return true
        }
        fl("start: FAILED - $fastLastError")
        return false
    }

    /**
     * Makes the chat panel take the space left inside a full-height card. chatFitted stops the
     * layout from being reworked on later calls.
     */
    fun showChatPanel() {
        if (_binding == null) return
        val scroll: ScrollView = binding.pstnTranslationChatScroll
        if (scroll.visibility == View.VISIBLE && chatFitted) return
        val density = resources.displayMetrics.density
        scroll.visibility = View.VISIBLE
        /** The card takes the full height and the chat panel fills what is left. */
        binding.pstnCard.layoutParams = binding.pstnCard.layoutParams.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        scroll.layoutParams = (scroll.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            height = 0
            weight = 1f
        }
        // At least 96 dp tall; the check below uses 120 dp.
        scroll.minimumHeight = (96 * density).toInt()
        chatFitted = true
        binding.root.post {
            /** The view can be destroyed before this runs. */
            if (_binding == null) return@post
            /** Too little room for the chat: hide the avatar and the number. */
            if (scroll.height < 120 * density) {
                binding.pstnAvatarInitial.visibility = View.GONE
                binding.pstnAvatarRing.visibility = View.GONE
                binding.pstnFromNumberText.visibility = View.GONE
            }
        }
    }

    /**
     * Before layout the width falls back to 80% of the screen. Indent is 18% of the width, so 1000
     * px gives 180. Own lines are indented from the start, right-aligned and blue; peer lines are
     * indented from the end.
     */
    private fun styleChatLine(tv: TextView, mine: Boolean, opensBlock: Boolean) {
        val list = binding.pstnTranslationChatContainer
        val width = list.width.takeIf { it > 0 } ?: (resources.displayMetrics.widthPixels * 0.8f).toInt()
        val indent = (width * 0.18f).toInt()
        val gap = (resources.displayMetrics.scaledDensity * 19.5f).toInt()
        tv.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            if (mine) marginStart = indent else marginEnd = indent
            // The 19.5 sp gap is added only for a line that opens a new block and only when the
            // list already has children.
            if (opensBlock && list.childCount > 0) bottomMargin = gap
        }
        tv.gravity = if (mine) Gravity.END else Gravity.START
        tv.textAlignment = if (mine) View.TEXT_ALIGNMENT_VIEW_END else View.TEXT_ALIGNMENT_VIEW_START
        tv.setTextColor(if (mine) Color.parseColor("#1565C0") else requireContext().getColor(R.color.neu_text))
    }

    /**
     * An own opener reads "me: Hallo" with "me:" in bold, a continuation reads "- Hallo", and any
     * translation follows on a new line.
     */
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
        if (opensBlock) sb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, 0)
        sb.append(' ').append(heard)
        if (!translation.isNullOrBlank()) sb.append('\n').append(translation)
        return sb
    }

    /**
     * Clears every fast-mode callback and unmutes the line voice. The server is told to stop only
     * if a start had succeeded.
     */
    private fun stopFastTranslation() {
        fl("stopping Fast Translation ${fastState()}")
        translationHeard = false; fastSubMode = 0; fastRecover = null
        lineHandler.removeCallbacks(lineVoiceBack)
        setLineVoiceOff(false)
        fastPhrase = null; fastGesture = null; fastTalkDown = null; fastTalkUp = null
        fastContinuous?.stop(); fastContinuous = null
        fastRecognizer?.let { runCatching { it.stop() } }; fastRecognizer = null
        if (fastStarted) {
            fastStarted = false
            // Sent from GlobalScope so the request survives the view scope being cancelled. A
            // second call sends nothing because fastStarted is already false.
            provider?.currentPstnCallId()?.let { id ->
                GlobalScope.launch { runCatching { api.stopPstnFastTranslation(PstnFastTextRequest(id)) } }
            }
        }
    }

    /**
     * Runs once. It tears down fast mode and the timer, disables every control, stops microphone
     * capture and the engine, shows the final status, charges, then returns to the dialer after
     * 1.8 seconds.
     */
    private fun renderTerminal(state: PstnCallState) {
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
        viewLifecycleOwner.lifecycleScope.launch {
            delay(1800)
            if (isAdded) {
                (requireActivity() as MainActivity).showDialerScreen()
                view?.post { dismiss() }
            }
        }
    }

    /**
     * Only connected time is charged. For example, 95.7 s after Connected gives 95, and a call
     * that never connected sends 0. A missing app context skips the request but still counts as
     * sent.
     */
    private fun chargeForThisCall() {
        if (chargeSent) return
        chargeSent = true
        val durationSeconds = if (callConnectedAtMs > 0) {
            (System.currentTimeMillis() - callConnectedAtMs) / 1000
        } else 0L
        val ctx = appContext ?: return
        val number = phoneNumber
        val pstnCallId = provider?.currentPstnCallId()
        // Runs in GlobalScope with the application context, so the four-argument chargeForThisCall
        // outlives this view.
        GlobalScope.launch {
            chargeForThisCall(number, durationSeconds, ctx, pstnCallId)
        }
    }

    /**
     * Without an audio manager neither slider is wired. The original slider scales the other
     * party's voice; the translation slider sets system stream levels.
     */
    private fun setUpVolumeSliders() {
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
                // Only user moves change originalPercent and the applied volume. Moves made in
                // code still update the caption.
                if (!fromUser || suppressSliderCallbacks) return
                originalPercent = progress
                applyOriginalVolume()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        binding.pstnTranslationVolumeSlider.max = 100
        binding.pstnTranslationVolumeSlider.isEnabled = true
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
                    val max = manager.getStreamMaxVolume(stream).coerceAtLeast(1)
                    val level = (max * (progress / 100.0)).roundToInt().coerceIn(0, max)
                    if (stream == AudioManager.STREAM_VOICE_CALL) {
                        // Only the voice-call level is tracked as applied; both streams keep
                        // their level from before the first change for restore.
                        if (previousVoiceCallVolume == null) previousVoiceCallVolume = manager.getStreamVolume(stream)
                        appliedStreamIndex = level
                    } else if (previousMusicVolume == null) {
                        previousMusicVolume = manager.getStreamVolume(stream)
                    }
                    runCatching { manager.setStreamVolume(stream, level, 0) }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
        })

        // Follow system volume changes of the voice-call stream.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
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
        val thumb = binding.pstnOriginalVolumeSlider.thumb?.mutate() as? GradientDrawable ?: return
        thumb.colors = when {
            progress <= 10 -> intArrayOf(Color.parseColor("#43A047"), Color.parseColor("#1B5E20"))
            progress < 40 -> intArrayOf(Color.parseColor("#FFB300"), Color.parseColor("#9A5B00"))
            else -> intArrayOf(Color.parseColor("#1E88E5"), Color.parseColor("#0D47A1"))
        }
        binding.pstnOriginalVolumeSlider.invalidate()
    }

    /**
     * Skips when the level matches appliedStreamIndex, so the fragment's own writes cause no
     * slider update. The suppress flag keeps the progress change from being written back.
     */
    private fun syncSystemVolumeSlider() {
        val am = audioManager ?: return
        if (_binding == null) return
        val streamVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        if (streamVolume == appliedStreamIndex) return
        appliedStreamIndex = streamVolume
        suppressSliderCallbacks = true
        binding.pstnTranslationVolumeSlider.progress =
            realCallVolumeToSliderProgress(streamVolume, am)
        suppressSliderCallbacks = false
    }

    /** Linear map of real STREAM_VOICE_CALL index → 0–100 slider. */
    private fun realCallVolumeToSliderProgress(real: Int, am: AudioManager): Int {
        val maxS = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL).coerceAtLeast(1)
        return ((real.toDouble() / maxS) * 100).toInt().coerceIn(0, 100)
    }

    /**
     * Resyncs the translation slider with the current voice-call level whenever playback is
     * switched.
     */
    private fun syncTranslationVolumeSlider(enabled: Boolean) {
        if (_binding == null) return
        syncSystemVolumeSlider()
    }

    /**
     * Counts from callConnectedAtMs, so 754 seconds shows "12:34". It runs until stopCallTimer or
     * view destruction cancels it.
     */
    private fun startCallTimer() {
        // Show the timer in the center status area.
        binding.pstnTimerText.visibility = View.VISIBLE
        binding.pstnTimerText.textSize = 20f
        callTimerJob?.cancel()
        callTimerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                val elapsed = (System.currentTimeMillis() - callConnectedAtMs) / 1000
                val minutes = elapsed / 60
                val seconds = elapsed % 60
                binding.pstnTimerText.text = String.format("%02d:%02d", minutes, seconds)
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
        // '0' to '9' map to consecutive DTMF tone constants by offset from '0', '*' maps to S and
        // '#' maps to P.
        val tone = when (ch) {
            in '0'..'9' -> ToneGenerator.TONE_DTMF_0 + (ch - '0')
            '*' -> ToneGenerator.TONE_DTMF_S
            '#' -> ToneGenerator.TONE_DTMF_P
            else -> return
        }
        runCatching { toneGenerator?.startTone(tone, 150) }
    }

    /**
     * Charging comes before the provider is closed so the call id can still be read. Audio
     * settings are restored last and the binding is cleared after super.
     */
    override fun onDestroyView() {
        // Charge the call before teardown.
        stopFastTranslation()
        chargeForThisCall()
        stopCallTimer()
        volumeChangeReceiver?.let {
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
        // Each saved value is restored only if it was captured, and the microphone mute and
        // communication device are always cleared.
        audioManager?.let { am ->
            previousAudioMode?.let { am.mode = it }
            runCatching { am.isMicrophoneMute = false }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { am.clearCommunicationDevice() }
            }
            @Suppress("DEPRECATION")
            previousSpeakerphoneState?.let { am.isSpeakerphoneOn = it }
            previousVoiceCallVolume?.let {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, it, 0)
            }
            previousMusicVolume?.let {
                runCatching { am.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0) }
            }
        }
        super.onDestroyView()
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
            // 200 cents is the same $2 minimum as the profile check in onViewCreated.
            BalanceGate.checkMinimum(
                requireContext(),
                viewLifecycleOwner.lifecycleScope,
                api,
                200L,
                "Translation needs a balance of at least \$2.",
                onDenied,
            ) { block(v) }
        }
    }

    /**
     * Builds the argument bundle with the same keys onCreate reads. Null values are stored as
     * null, so getString returns null for them.
     */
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

/**
 * Joins a start already in flight or starts a new one. Only the launching caller clears the shared
 * slot and the busy look, whether the start succeeds or throws; a joining caller just returns the
 * result.
 */
internal suspend fun ensureStarted(
    fragment: PstnCallScreenFragment,
    createEngine: (String) -> PstnTranslationAudioEngine?,
    busy: Ref.BooleanRef,
    talkButton: Button,
    handsFreeButton: Button,
    pendingAction: () -> Unit
): Boolean {
    fragment.fastStartInFlight?.let { return it.await() }
    val async = fragment.viewLifecycleOwner.lifecycleScope.async {
        ensureStartedJob(fragment, createEngine)
    }
    fragment.fastStartInFlight = async
    return try {
        val started = async.await()
        // The slot is cleared only if it still holds this start, so a newer start is not wiped.
        if (fragment.fastStartInFlight === async) fragment.fastStartInFlight = null
        fragment.setBusy(talkButton, handsFreeButton, pendingAction, busy, false)
        started
    } catch (e: Throwable) {
        if (fragment.fastStartInFlight === async) fragment.fastStartInFlight = null
        fragment.setBusy(talkButton, handsFreeButton, pendingAction, busy, false)
        throw e
    }
}

/**
 * Gives "Fast Translation is not ready: the call is not ready" after a known failure, or "… not
 * ready yet" when there is no reason.
 */
internal fun notReadyMessage(fragment: PstnCallScreenFragment): String {
    val suffix = fragment.fastLastError?.let { ": $it" } ?: " yet"
    return "Fast Translation is not ready$suffix"
}

internal suspend fun sendFastText(
    fragment: PstnCallScreenFragment,
    createEngine: (String) -> PstnTranslationAudioEngine?,
    busy: Ref.BooleanRef,
    talkButton: Button,
    handsFreeButton: Button,
    pendingAction: () -> Unit,
    text: String
) {
    /**
     * Up to three tries. Only a missing response, a conflict (409) or a
     * server error restarts the translation before the next try.
     */
    var tries = 0
    // A missing provider or call id ends the loop. A success returns. A client error other than
    // 409 drops the text without retrying.
    while (tries < 3) {
        val prov = fragment.provider ?: return
        val cid = prov.currentPstnCallId() ?: return
        val resp = runCatching {
            fragment.api.sendPstnFastText(PstnFastTextRequest(cid, text))
        }.getOrNull()
        if (resp?.isSuccessful == true) return
        val code = resp?.code()
        if (code != null && code < 500 && code != 409) return
        android.util.Log.w(
            "PstnFast",
            "text not accepted ($code) - starting the translation again"
        )
        // Clearing fastStarted makes ensureStarted do a full server start instead of a
        // reconfigure. After a failed restart it waits 1 second, and after three failed tries the
        // text is dropped.
        fragment.fastStarted = false
        val ok = ensureStarted(fragment, createEngine, busy, talkButton, handsFreeButton, pendingAction)
        if (!ok) kotlinx.coroutines.delay(1000)
        tries++
    }
}

/**
 * Stops and drops continuous speech, returning sub-mode 2 to 0.
 */
internal fun stopContinuous(
    fragment: PstnCallScreenFragment,
    handsFreeButton: Button,
    busy: Ref.BooleanRef
) {
    fragment.fastContinuous?.stop()
    fragment.fastContinuous = null
    if (fragment.fastSubMode == 2) fragment.fastSubMode = 0
    /** The view may already be destroyed; never touch the binding then. */
    if (fragment._binding != null) fragment.paintButton2(handsFreeButton, busy, false)
}

/**
 * Returns if continuous speech already runs or a start is pending. Otherwise it sets
 * continuousStarting before launching so a second tap hits the guard, and resets continuousCancel
 * so a button-2 tap can cancel this start.
 */
internal fun startContinuous(
    fragment: PstnCallScreenFragment,
    createEngine: (String) -> PstnTranslationAudioEngine?,
    busy: Ref.BooleanRef,
    talkButton: Button,
    handsFreeButton: Button,
    pendingAction: () -> Unit,
    onText: (String) -> Unit,
    continuousFlag: Ref.BooleanRef
) {
    if (fragment.fastContinuous != null) return
    /** Re-tap guard: a start is already under way. */
    if (fragment.continuousStarting) return
    fragment.continuousStarting = true
    fragment.continuousCancel = false
    // Push-to-talk is stopped and its flags cleared before continuous speech begins.
    fragment.fastRecognizer?.stop()
    fragment.fastListening = false
    fragment.fastHeld = false
    fragment.viewLifecycleOwner.lifecycleScope.launch {
        fragment.startContinuous(
            createEngine, busy, handsFreeButton, talkButton, pendingAction, onText, continuousFlag
        )
    }
}

/**
 * The talk button is amber while a press is held, green when armed and untinted otherwise. The
 * hands-free button is green while continuous speech runs. tint leaves both alone while busy.
 */
internal fun paintButtons(
    fragment: PstnCallScreenFragment,
    talkButton: Button,
    handsFreeButton: Button,
    busy: Ref.BooleanRef
) {
    if (fragment._binding == null) return
    val talkColor = when {
        fragment.fastListening -> "#E0A030" /** amber = a press is held */
        fragment.fastSubMode == 1 && fragment.fastStarted -> "#1B4D1E" /** armed */
        else -> null
    }
    fragment.tint(busy, talkButton, talkColor)
    val handsFreeColor = if (fragment.fastContinuous != null) "#1B4D1E" else null
    fragment.tint(busy, handsFreeButton, handsFreeColor)
}
