package com.dravelix.app.ui.call

import android.content.BroadcastReceiver
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.ToneGenerator
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.TranslationAudioEngine
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.telephony.FastButton2Gesture
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.MediaTierId
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.util.AudioPermissionHelper
import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Full-screen call dialog; call id, direction, status, peer and source come from fragment
 * arguments under the ARG_ keys below.
 */
class CallScreenFragment : DialogFragment(R.layout.fragment_call) {

    private class LiveFeedLine(
        val view: TextView,
        val speakerKey: String,
        val previousSpeaker: String?,
    )

    private class PendingLive(
        val speakerId: String?,
        val speakerName: String?,
        val text: String,
    )

    internal var _binding: FragmentCallBinding? = null
    /**
     * Throws NullPointerException while no view exists; code that can run outside the view's
     * lifetime must check _binding instead.
     */
    internal val binding get() = _binding!!

    private var acceptTonePlayed = false
    private var acceptedSessionStarted = false
    private var activeRingbackToneType: Int? = null
    internal var audioCallEngine: AudioCallEngine? = null
    private var audioLevelJob: Job? = null
    private lateinit var audioPermissionHelper: AudioPermissionHelper
    private var buttonToneGenerator: ToneGenerator? = null
    private var cachedRingtoneUrl: String? = null
    private var callAcceptedAtMs = 0L
    private var callHeartbeatJob: Job? = null
    internal var callSource: String? = null
    private var callStatusPollJob: Job? = null
    private var callTimerJob: Job? = null
    private var connectingTickerJob: Job? = null
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null
    private var coordinatorBindPending = false
    private var currentUserId: String? = null
    private var customRingtonePlayer: MediaPlayer? = null
    private var defaultRingtonePlayer: MediaPlayer? = null
    private var disconnectSignalJob: Job? = null
    private var everAccepted = false
    private var fastContinuous: FastContinuousSpeechInput? = null
    private var fastEngine: PstnTranslationAudioEngine? = null
    private var fastHeld = false
    private var fastInput: PstnFastSpeechInput? = null
    private var fastListening = false
    private var fastLockedByOther = false
    private var fastOwnIso: String? = null
    private var fastRemoteDriven: FastContinuousSpeechInput? = null
    private var fastStarted = false
    internal var fastStarting = false
    private var fastVolumeActive = false
    private var guestCallRaceActive: Boolean = false
    internal var guestCallRaceWinner: String? = null
    private var guestWebRtcVerifyAttempt: Int = 0
    internal var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var httpPollingKeyEpoch = 0
    private var httpPollingOnlyCallBound = false
    private var httpPollingSessionKey: ByteArray? = null
    private var httpPollingSessionToken: String? = null
    private var httpPollingStartInFlight: Pair<String, CompletableDeferred<Boolean>>? = null
    private var incomingProgressBeforeFast: Int? = null
    private var incomingProgressBeforeTranslation: Int? = null
    private var initialStatus: String? = null
    internal var isIncoming = false
    private var lastProtocolTapAtMs = 0L
    internal var manualStreamTierActive = false
    private var manualTier: MediaTierId? = null
    @Volatile internal var mediaEverConnected: Boolean = false
    private var modalIsLandscape = false
    private var modalLeftColumn: LinearLayout? = null
    private var modalRightColumn: LinearLayout? = null
    private var mutedBeforeSimplex = false
    internal var offerStarted = false
    internal var originalDucked = false
    private var originalOutMuted = false
    internal var peerId: String? = null
    private var peerLanguageForCallingModal: LanguageOption? = null
    internal var peerName: String? = null
    private var peerTranslationMode = 0
    private var preAcceptHold = false
    private var preWarmStarted = false
    internal var protocolSwitchInProgress = false
    private var protocolTapCount = 0
    private var proximityWakeLock: PowerManager.WakeLock? = null
    private var relayBaseUrlCache: String? = null
    internal var resetAndReconnectInFlight = false
    private var ringTimeoutGuardJob: Job? = null
    private var ringbackToneGenerator: ToneGenerator? = null
    private var ringtone: Ringtone? = null
    private var serverConnected = false
    private var serverStateListener: ((Boolean) -> Unit)? = null
    private var signalBacklogRefetchJob: Job? = null
    private var simplexOn = false
    private var simplexTalking = false
    private var speakInLanguage: LanguageOption? = null
    private var speakerOn = false
    internal var terminalStateReached = false
    internal var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var tlsTcpKeyEpoch = 0
    private var tlsTcpOnlyCallBound = false
    private var tlsTcpSessionKey: ByteArray? = null
    private var tlsTcpSessionToken: String? = null
    private var tlsTcpStartInFlight: Pair<String, CompletableDeferred<Boolean>>? = null
    private var torAudioEngine: TorAudioEngine? = null
    private var torConnectingBlinkJob: Job? = null
    private var torKeyEpoch = 0
    private var torOnlyCallBound = false
    private var torSessionKey: ByteArray? = null
    private var torSessionToken: String? = null
    private var translationAccumulatedMs = 0L
    private var translationActiveSinceMs: Long? = null
    internal var translationAudioActive = false
    private var translationAudioEngine: TranslationAudioEngine? = null
    private var translationBalanceCheckedAtMs = 0L
    private var translationBalanceLow = false
    private var translationFeedLastSpeaker: String? = null
    private var translationFeedScrollReady = false
    private var translationMode = 0
    private var translationMyLanguage: String? = null
    private var translationOn = false
    private var translationOtherLanguage: String? = null
    private var translationTimerJob: Job? = null
    private var translationUiAvailable = false
    private var translationVolumeUiActive = false
    private var userMuted = false
    private var volumeChangeReceiver: BroadcastReceiver? = null

    internal val api: ApiService by lazy { RetrofitClient.create() }
    /**
     * requireContext() runs on first access, so the first use must happen while the fragment is
     * attached.
     */
    private val sessionManager by lazy { SessionManager(requireContext()) }
    private val gson = Gson()

    internal var callId = ""

    private val agcEnabled = true

    /**
     * The preference is read once on first access; a later change is not seen by this instance.
     */
    private val fastOn by lazy { sessionManager.getFastTranslation() }
    private var fastTranslationPercent = 100
    private var fastOriginalPercent = 50

    /**
     * The callbacks are passed by position, so their order must match FastButton2Gesture's
     * constructor. The first one reports whether continuous fast input is running.
     */
    private val fastGesture by lazy {
        FastButton2Gesture(
            { fastContinuous != null },
            { fastPress() },
            { fastRelease() },
            { startFastContinuous() },
            { stopFastContinuous() },
        )
    }

    private val simplexReleaseDelayMs = 350L
    // Ends the simplex talk turn: the local mic goes back to muted.
    private val simplexStopRunnable = Runnable {
        simplexTalking = false
        userMuted = true
        applyMute()
    }

    private var originalBaseGain = 1.0
    private var subtitlesEnabledLocally = true

    private val processedSignalIds = LinkedHashSet<String>()
    private val pendingPreEngineSignals: MutableList<SignalMessage> = ArrayList()
    private val signalMutex = Mutex()
    private val heldActions: MutableList<suspend () -> Unit> = ArrayList()
    private val pendingEpochAcks: MutableMap<String, CompletableDeferred<Boolean>> = LinkedHashMap()
    private val pendingHttpPollingEpochAcks: MutableMap<String, CompletableDeferred<Boolean>> = LinkedHashMap()
    private val pendingTlsTcpEpochAcks: MutableMap<String, CompletableDeferred<Boolean>> = LinkedHashMap()

    private val activeTint = ColorStateList.valueOf(Color.parseColor("#1B4D1E"))

    private val translationFeedKeys = HashSet<String>()
    private val liveFeedLines = HashMap<String, LiveFeedLine>()
    private val pendingLive = HashMap<String, PendingLive>()
    private val liveFlushScheduled = HashSet<String>()
    private val LIVE_REDRAW_MS = 250L
    private val FEED_MAX_LINES = 120
    internal val LIVE_TRANSLATION = "translation"
    internal val LIVE_ORIGINAL = "original"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen and not cancelable by back or outside taps.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        isCancelable = false

        // A missing argument leaves callId as an empty string rather than null.
        callId = arguments?.getString(ARG_CALL_ID) ?: ""
        isIncoming = arguments?.getBoolean(ARG_IS_INCOMING) ?: false
        initialStatus = arguments?.getString(ARG_INITIAL_STATUS)
        peerName = arguments?.getString(ARG_PEER_NAME)
        peerId = arguments?.getString(ARG_PEER_ID)
        callSource = arguments?.getString(ARG_CALL_SOURCE)
        // Restore the accepted-state guard across recreation.
        everAccepted = savedInstanceState?.getBoolean(STATE_EVER_ACCEPTED, false) ?: false
    }

    /**
     * everAccepted is the only field saved here; every other field starts from its default after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_EVER_ACCEPTED, everAccepted)
    }

    override fun onStart() {
        super.onStart()
        // Constrain the modal to one app column on phone and tablet.
        dialog?.capWidthToAppColumn(requireContext(), -1)
        // Let the call screen follow the device orientation.
        requireActivity().requestedOrientation =
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * A configuration change can arrive when no view exists, and the binding getter would throw
     * then.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (_binding != null) {
            fitModalExtras()
            refitAudioMeters()
        }
    }

    // Rearranges the call card into two columns in landscape and one column in portrait.
    private fun applyModalOrientation() {
        val card = binding.callConnectedCard
        val landscape =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Skips the rebuild when the orientation is unchanged and, in landscape, the columns
        // already exist. modalIsLandscape starts false, so a first call in portrait leaves the
        // inflated layout as it is.
        if (landscape == modalIsLandscape &&
            (modalLeftColumn != null || !landscape)
        ) return

        // All five parents are looked up before anything is removed, so a failed lookup returns
        // with the card untouched rather than half emptied.
        val identity = binding.callIdentityRow.parent as? View ?: return
        val status = binding.statusText.parent?.parent as? View ?: return
        val meters = binding.audioMetersContainer
        val accept = binding.acceptButton.parent as? View ?: return
        val end = binding.endButton.parent as? View ?: return
        val movable = listOf(identity, status, meters, accept, end)
        // Each view is detached from its current parent first. After a landscape pass they sit
        // inside the column layouts, not the card, so card.removeAllViews alone would leave them
        // attached and the later addView would throw.
        movable.forEach { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
        // Clears whatever else is left in the card, including the column layouts from a previous
        // landscape pass.
        card.removeAllViews()
        modalIsLandscape = landscape

        if (landscape) {
            val left = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
            }
            val right = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
            }
            // 10dp converted to pixels; at density 2.0 this is 20px on each inner edge, so 40px
            // between the two columns.
            val gap = (10f * resources.displayMetrics.density).toInt()
            left.setPadding(0, 0, gap, 0)
            right.setPadding(gap, 0, 0, 0)
            left.addView(identity)
            left.addView(status)
            right.addView(meters)
            right.addView(accept)
            right.addView(end)
            card.orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 on both columns splits the card's width equally.
            card.addView(left, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ))
            card.addView(right, LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            ))
            modalLeftColumn = left
            modalRightColumn = right
        } else {
            card.orientation = LinearLayout.VERTICAL
            // Portrait order is identity, status, meters, accept, end, the same order as the
            // movable list.
            movable.forEach(card::addView)
            modalLeftColumn = null
            modalRightColumn = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery attaches the returned root itself.
        _binding = FragmentCallBinding.inflate(inflater, container, false)
        return binding.root
    }

    companion object {
        private const val ARG_CALL_ID = "call_id"
        private const val ARG_CALL_SOURCE = "call_source"
        private const val ARG_INITIAL_STATUS = "initial_status"
        private const val ARG_IS_INCOMING = "is_incoming"
        private const val ARG_PEER_ID = "peer_id"
        private const val ARG_PEER_NAME = "peer_name"
        private const val CALL_STATUS_POLL_INTERVAL_MS = 8000L
        private const val FAST_ORIGINAL_UNDER_TRANSLATION = 0.5
        private const val FAST_TRANSLATED_GAIN = 1.542857142857143
        private const val MANUAL_SWITCH_TIMEOUT_MS = 45_000L
        private const val MUTE_ORIGINAL_WHILE_TRANSLATED = false
        private const val ORIGINAL_DUCK_FACTOR = 1.0
        private const val SIGNAL_REFETCH_INTERVAL_MS = 2000L
        private const val SIGNAL_REFETCH_WINDOW_MS = 45_000L
        private const val STATE_EVER_ACCEPTED = "ever_accepted"
        private const val TRANSLATION_PEER_VOLUME_PERCENT = 10
        private const val TRANSLATION_VOICE_VOLUME_PERCENT = 70
    }
}
