/*
 * Runs one voice call as a full-screen dialog that back and outside taps cannot cancel. It draws
 * the ringing, connected and terminal states, plays ring, ringback and button tones, and owns the
 * engines that carry the audio. Call state arrives from a realtime control listener, an 8-second
 * status poll and reads of the signal backlog. Media normally runs on a WebRTC AudioCallEngine
 * bound to ConnectionTransportManager. A Tor, HTTP Polling or TLS/TCP engine can replace it: each
 * switch proposes a token, key and epoch, the lower token wins a race, and the engine starts only
 * after the peer acks that token. Translation audio, the transcript feed and the Fast Translation
 * buttons sit on top of whichever engine runs and share the volume sliders with it, and
 * renderTerminalState or onDestroyView tears everything down.
 */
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
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.view.SoundEffectConstants
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.CrashRecorder
import com.dravelix.app.domain.LanguageRepository
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.ButtonPressEffect
import kotlinx.coroutines.launch
import android.util.Log
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.domain.IceServerRepository
import com.dravelix.app.domain.WebRtcTransport
import com.dravelix.app.network.SignalPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.data.local.InterruptedCallEntity
import com.dravelix.app.transport.MediaRouteCoordinator
import kotlin.coroutines.resume
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.PeerConnection
import com.dravelix.app.domain.tor.CallMediaCrypto
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.network.CallSession
import com.dravelix.app.push.CallVibrator
import com.dravelix.app.domain.MediaTransport
import kotlinx.coroutines.sync.withLock
import android.widget.ImageView
import com.dravelix.app.domain.SpeakInPhrases
import com.dravelix.app.domain.tor.TorController
import com.dravelix.app.ui.common.LanguagePickerDialog
import com.dravelix.app.domain.WebRtcMicTap
import com.dravelix.app.network.TranslationToggleRequest
import com.dravelix.app.ui.common.BalanceGate
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.dravelix.app.data.UsersLocalStore
import com.dravelix.app.domain.AudioProcessingPrefs
import com.dravelix.app.domain.TranslationAudioListener
import com.dravelix.app.ui.common.ImageCache
import android.media.AudioAttributes
import android.media.RingtoneManager
import com.dravelix.app.push.RingtoneCache
import java.io.File
import android.view.Gravity
import android.view.ViewParent
import android.widget.FrameLayout
import android.media.AudioDeviceInfo
import android.os.Build
import android.view.MotionEvent
import com.dravelix.app.domain.telephony.FastModeButtonGesture
import com.dravelix.app.domain.PstnTranslationAudioListener
import org.json.JSONObject
import com.dravelix.app.network.InternalFastModeRequest
import com.dravelix.app.service.CallForegroundService
import com.dravelix.app.network.SignalRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope



/**
 * Built through newInstance. onCreate reads the call id, direction, initial status, peer and
 * source back from the argument bundle. Almost all call state lives in the mutable fields below,
 * which the lifecycle methods, the UI listeners, the signal handlers and the engine callbacks all
 * read and write on the main thread.
 */
class CallScreenFragment : DialogFragment(R.layout.fragment_call) {

    /**
     * One transient preview row in the transcript feed, keyed by its stream. previousSpeaker holds
     * what translationFeedLastSpeaker was before this row was added, so removing the row can
     * restore the speaker and the next committed line still gets its label right.
     */
    private class LiveFeedLine(
        val view: TextView,
        val speakerKey: String,
        val previousSpeaker: String?,
    )

    /**
     * The newest live text for a stream that has not been drawn yet. It waits for the throttled
     * redraw in showLiveFeedLine, and any later update for the same stream overwrites it before
     * the draw.
     */
    private class PendingLive(
        val speakerId: String?,
        val speakerName: String?,
        val text: String,
    )

    /**
     * Set in onCreateView and cleared at the very end of onDestroyView. Code that can run after
     * the view is gone, such as coroutines, posted runnables and engine callbacks, checks _binding
     * for null, because binding throws through the !! once it is cleared.
     */
    internal var _binding: FragmentCallBinding? = null
    internal val binding get() = _binding!!

    /**
     * Makes playAcceptedTone play only once per session; the teardown in onDestroyView resets it.
     */
    private var acceptTonePlayed = false
    /**
     * Guards the one-time part of startAcceptedAudioSession (accepted tone, startAudio, speaker
     * routing, default levels, call timer, foreground service) against the repeated "accepted"
     * updates that the poll and the realtime events both deliver.
     */
    private var acceptedSessionStarted = false
    /**
     * Tone type the ringback generator is playing. playRingbackTone uses it to leave the same tone
     * running instead of restarting it; stopRingingSounds clears it.
     */
    private var activeRingbackToneType: Int? = null
    /**
     * The WebRTC engine. At most one is held: tier switches close it and set it to null. While it
     * is null, handleSignal parks offer, answer and ICE signals in pendingPreEngineSignals.
     */
    internal var audioCallEngine: AudioCallEngine? = null
    private var audioLevelJob: Job? = null
    private lateinit var audioPermissionHelper: AudioPermissionHelper
    private var buttonToneGenerator: ToneGenerator? = null
    private var cachedRingtoneUrl: String? = null
    /**
     * Wall-clock start of the call timer, taken on the first startCallTimer call.
     */
    private var callAcceptedAtMs = 0L
    private var callHeartbeatJob: Job? = null
    internal var callSource: String? = null
    private var callStatusPollJob: Job? = null
    private var callTimerJob: Job? = null
    private var connectingTickerJob: Job? = null
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null
    /**
     * Set when an incoming call is pre-warmed: the engine exists but is not yet bound to
     * ConnectionTransportManager. The next non-prewarm setupAudioEngine call on Accept completes
     * the bind through completePendingCoordinatorBind.
     */
    private var coordinatorBindPending = false
    private var currentUserId: String? = null
    private var customRingtonePlayer: MediaPlayer? = null
    private var defaultRingtonePlayer: MediaPlayer? = null
    private var disconnectSignalJob: Job? = null
    /**
     * Sticky: once any render sees "accepted" this stays true. It is saved across recreation and
     * keeps the connected layout. It also stops every ringing sound for good, even if a later
     * status says otherwise.
     */
    private var everAccepted = false
    private var fastContinuous: FastContinuousSpeechInput? = null
    private var fastEngine: PstnTranslationAudioEngine? = null
    /**
     * True while the talk button or the volume key is physically down. fastPress and fastRelease
     * use it to ignore repeated presses and releases.
     */
    private var fastHeld = false
    private var fastInput: PstnFastSpeechInput? = null
    /**
     * True while one-shot speech recognition is starting or running. It paints button 2 and the
     * talk button orange and keeps a held press from starting a second recognition.
     */
    private var fastListening = false
    /**
     * True while the peer has fast mode on. Local buttons 1 and 2 refuse taps then, and
     * startFastContinuous refuses to start.
     */
    private var fastLockedByOther = false
    /**
     * Language code returned by startInternalFastTranslation. It is passed to both speech
     * recognizers as their preferred language.
     */
    private var fastOwnIso: String? = null
    /**
     * Continuous recognizer started because the peer turned on continuous fast mode. It is kept
     * apart from the locally started fastContinuous so each can be stopped on its own.
     */
    private var fastRemoteDriven: FastContinuousSpeechInput? = null
    private var fastStarted = false
    /**
     * True between a button 2 turn-on and the end of its delayed start. Button 2 is painted busy
     * and disabled while it is set.
     */
    internal var fastStarting = false
    /**
     * While true, the incoming slider sets fastOriginalPercent and the translation slider sets
     * fastTranslationPercent, instead of their normal targets.
     */
    private var fastVolumeActive = false
    /**
     * Set for web_guest calls. WebRTC, HTTP Polling and TLS/TCP are tried side by side. The first
     * to connect is stored in guestCallRaceWinner as "webrtc", "http_polling" or "tls_tcp", and
     * that transport stops the others.
     */
    private var guestCallRaceActive: Boolean = false
    internal var guestCallRaceWinner: String? = null
    /**
     * Counts the retries after a one-way WebRTC win; the bidirectional check gives up once it has
     * reached 2.
     */
    private var guestWebRtcVerifyAttempt: Int = 0
    internal var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    /**
     * Grows by one for each local HTTP Polling proposal and is overwritten when a peer proposal is
     * adopted.
     */
    private var httpPollingKeyEpoch = 0
    /**
     * Set when the forced HTTP Polling tier bound the call without WebRTC. It makes
     * setupAudioEngine return before building a WebRTC engine.
     */
    private var httpPollingOnlyCallBound = false
    private var httpPollingSessionKey: ByteArray? = null
    private var httpPollingSessionToken: String? = null
    /**
     * Session token and pending result of an HTTP Polling engine start in progress. A second start
     * for the same token waits on this result instead of stopping the engine and starting again.
     */
    private var httpPollingStartInFlight: Pair<String, CompletableDeferred<Boolean>>? = null
    /**
     * Incoming slider position saved before fast mode moved it; restored when fast mode's volume
     * layout turns off. Null when nothing is saved.
     */
    private var incomingProgressBeforeFast: Int? = null
    /**
     * Incoming slider position saved when translation first set its defaults, restored by
     * restoreIncomingVolumeAfterTranslation. Saved only once, so switching between modes does not
     * overwrite it with the translation default.
     */
    private var incomingProgressBeforeTranslation: Int? = null
    private var initialStatus: String? = null
    internal var isIncoming = false
    /**
     * Time of the last protocol badge tap; together with protocolTapCount it detects a triple tap.
     */
    private var lastProtocolTapAtMs = 0L
    /**
     * True while a non-ICE tier (HTTP Polling, Tor or TLS/TCP) carries the media. setupAudioEngine
     * then declines to rebuild a WebRTC engine.
     */
    internal var manualStreamTierActive = false
    /**
     * Tier picked by the last manual or peer-requested switch; nextManualTier starts its search
     * from it.
     */
    private var manualTier: MediaTierId? = null
    /**
     * Volatile because engine connection callbacks set it. Once it is true and no switch is
     * running, the signal refetch loop stops. performProtocolSwitch resets it so the loop runs
     * through the switch.
     */
    @Volatile internal var mediaEverConnected: Boolean = false
    /**
     * Layout the call card currently has; the two column containers exist only in landscape.
     */
    private var modalIsLandscape = false
    private var modalLeftColumn: LinearLayout? = null
    private var modalRightColumn: LinearLayout? = null
    /**
     * Mute state from before Simplex turned on, put back when Simplex turns off.
     */
    private var mutedBeforeSimplex = false
    /**
     * Limits each call to one SDP offer; createAndSendOffer returns early once it is set.
     */
    internal var offerStarted = false
    internal var originalDucked = false
    /**
     * While true, applyMute does not unmute the WebRTC engine; applyOutgoingOriginalMute clears it
     * and unmutes unless the user is muted.
     */
    private var originalOutMuted = false
    internal var peerId: String? = null
    private var peerLanguageForCallingModal: LanguageOption? = null
    internal var peerName: String? = null
    /**
     * Peer's translation mode from call telemetry: 0 is off, 1 or 2 one of the two buttons. Mode 2
     * also starts the local translation timer and the translation volume layout.
     */
    private var peerTranslationMode = 0
    /**
     * True from an incoming pre-warm until Accept. While it holds, runOrHold queues ICE candidate
     * work and the audio gate stays closed.
     */
    private var preAcceptHold = false
    private var preWarmStarted = false
    /**
     * True while a manual or peer-requested tier switch runs. It blocks engine setup, further
     * switches and the media-lost teardown.
     */
    internal var protocolSwitchInProgress = false
    private var protocolTapCount = 0
    /**
     * Wake lock for ear mode, created on the first earpiece routing and released in onDestroyView.
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * Relay base URL, resolved once per fragment; it is also set when the lookup fell back to the
     * own base URL.
     */
    private var relayBaseUrlCache: String? = null
    /**
     * While true, setupAudioEngine proceeds only when it is given explicit ICE servers.
     */
    internal var resetAndReconnectInFlight = false
    private var ringTimeoutGuardJob: Job? = null
    private var ringbackToneGenerator: ToneGenerator? = null
    private var ringtone: Ringtone? = null
    /**
     * Whether the last call snapshot had status "accepted". startInternalFast clears it on a 409
     * "not connected" reply. The fast buttons are greyed out while it is false.
     */
    private var serverConnected = false
    private var serverStateListener: ((Boolean) -> Unit)? = null
    private var signalBacklogRefetchJob: Job? = null
    /**
     * Simplex is push-to-talk. While on, the mic stays muted except while simplexTalking, that is
     * while the mute button or the volume-up key is held.
     */
    private var simplexOn = false
    private var simplexTalking = false
    private var speakInLanguage: LanguageOption? = null
    private var speakerOn = false
    /**
     * Set once by renderTerminalState, and by the teardown in onDestroyView. The poll, heartbeat,
     * level and refetch loops check it and stop, and most handlers return early once it is set.
     */
    internal var terminalStateReached = false
    internal var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    /**
     * TLS/TCP key epoch; grows by one per local proposal and is overwritten when a peer proposal
     * is adopted.
     */
    private var tlsTcpKeyEpoch = 0
    private var tlsTcpOnlyCallBound = false
    private var tlsTcpSessionKey: ByteArray? = null
    private var tlsTcpSessionToken: String? = null
    private var tlsTcpStartInFlight: Pair<String, CompletableDeferred<Boolean>>? = null
    private var torAudioEngine: TorAudioEngine? = null
    private var torConnectingBlinkJob: Job? = null
    /**
     * Tor key epoch; it follows the same rules as the other two epochs.
     */
    private var torKeyEpoch = 0
    private var torOnlyCallBound = false
    private var torSessionKey: ByteArray? = null
    private var torSessionToken: String? = null
    /**
     * Translation time is this total plus, while translation is active, the time since
     * translationActiveSinceMs. For example, 40 s stored and 15 s since activation shows 00:55.
     */
    private var translationAccumulatedMs = 0L
    private var translationActiveSinceMs: Long? = null
    /**
     * Whether translation audio should run. syncTranslationAudioState compares the server state
     * against it and acts only when the two differ.
     */
    internal var translationAudioActive = false
    private var translationAudioEngine: TranslationAudioEngine? = null
    /**
     * The balance is read at most once every 20 s. "Low" means fewer than 200 cents, which greys
     * out an idle pair of translation buttons.
     */
    private var translationBalanceCheckedAtMs = 0L
    private var translationBalanceLow = false
    /**
     * Speaker of the newest feed row. A following row from the same speaker gets no name header
     * and no extra top padding.
     */
    private var translationFeedLastSpeaker: String? = null
    /**
     * Makes ensureFeedScrollTouch install its touch listener only once.
     */
    private var translationFeedScrollReady = false
    /**
     * Local translation mode: 0 is off, 1 and 2 match the two translation buttons.
     */
    private var translationMode = 0
    private var translationMyLanguage: String? = null
    private var translationOn = false
    private var translationOtherLanguage: String? = null
    private var translationTimerJob: Job? = null
    /**
     * Whether the translation controls apply to this call: accepted, with two different languages
     * set.
     */
    private var translationUiAvailable = false
    /**
     * True while the translation volume layout is on: incoming at 10%, translation at 70%, and the
     * incoming slider driving originalBaseGain.
     */
    private var translationVolumeUiActive = false
    /**
     * The mute state that applyMute pushes to every engine. Simplex also drives it while its
     * push-to-talk is in use.
     */
    private var userMuted = false
    private var volumeChangeReceiver: BroadcastReceiver? = null

    /**
     * Retrofit API built on first use; onViewCreated configures the shared client with the auth
     * token before most calls.
     */
    internal val api: ApiService by lazy { RetrofitClient.create() }
    private val sessionManager by lazy { SessionManager(requireContext()) }
    /**
     * Parses the realtime control payloads into CallSession and SignalMessage.
     */
    private val gson = Gson()

    /**
     * Empty when the arguments carry no id. Fast mode refuses to start on a blank id.
     */
    internal var callId = ""

    /**
     * Passed to the Tor engine's auto gain setting.
     */
    private val agcEnabled = true

    /**
     * Read from the session once. When it is true, onViewCreated installs the fast translation
     * wiring over the normal translation buttons.
     */
    private val fastOn by lazy { sessionManager.getFastTranslation() }
    /**
     * Fast mode slider positions: the translation level, and the original voice level under it.
     */
    private var fastTranslationPercent = 100
    private var fastOriginalPercent = 50

    /**
     * Gesture for the volume-up key in fast mode. Its lambdas report whether continuous
     * recognition is running, press and release one-shot recognition, and start or stop continuous
     * recognition.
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

    /**
     * Delay before a released talk turn mutes again, so a short release does not clip speech. A
     * new press within the delay cancels the pending mute.
     */
    private val simplexReleaseDelayMs = 350L
    // Ends the simplex talk turn: the local mic goes back to muted.
    private val simplexStopRunnable = Runnable {
        // Setting userMuted and calling applyMute mutes every engine and repaints both buttons.
        simplexTalking = false
        userMuted = true
        applyMute()
    }

    private var originalBaseGain = 1.0
    private var subtitlesEnabledLocally = true

    /**
     * Insertion-ordered, so the oldest id can be dropped once more than 2000 are held.
     */
    private val processedSignalIds = LinkedHashSet<String>()
    /**
     * Signals that reached handleSignal while no WebRTC engine existed. setupAudioEngine or
     * ensureWebRtcEngineForSwitch replays them. Access is always synchronized on the list.
     */
    private val pendingPreEngineSignals: MutableList<SignalMessage> = ArrayList()
    /**
     * Serializes reads and writes of processedSignalIds between the realtime path and the backlog
     * reads.
     */
    private val signalMutex = Mutex()
    /**
     * ICE work queued by runOrHold while preAcceptHold is set; releasePreAcceptHold runs it in
     * order.
     */
    private val heldActions: MutableList<suspend () -> Unit> = ArrayList()
    /**
     * Tor ack waiters keyed by session token. An ack that arrives before its wait creates an
     * already completed entry; a proposal that loses to a lower token has its waiter completed
     * with false.
     */
    private val pendingEpochAcks: MutableMap<String, CompletableDeferred<Boolean>> = LinkedHashMap()
    /**
     * HTTP Polling ack waiters; they follow the same rules as the Tor ones.
     */
    private val pendingHttpPollingEpochAcks: MutableMap<String, CompletableDeferred<Boolean>> = LinkedHashMap()
    /**
     * TLS/TCP ack waiters; they follow the same rules as the Tor ones.
     */
    private val pendingTlsTcpEpochAcks: MutableMap<String, CompletableDeferred<Boolean>> = LinkedHashMap()

    /**
     * Background tint for any active toggle: speaker, mute, Simplex and the translation buttons.
     */
    private val activeTint = ColorStateList.valueOf(Color.parseColor("#1B4D1E"))

    /**
     * Keys of committed feed lines, made from speaker id, trimmed text and time. A line delivered
     * live and again by the history load is shown once.
     */
    private val translationFeedKeys = HashSet<String>()
    /**
     * Live preview rows, one per stream key.
     */
    private val liveFeedLines = HashMap<String, LiveFeedLine>()
    /**
     * Newest undrawn text per stream key, waiting for its throttled redraw.
     */
    private val pendingLive = HashMap<String, PendingLive>()
    /**
     * Stream keys with a redraw already posted, so each stream has at most one pending redraw.
     */
    private val liveFlushScheduled = HashSet<String>()
    /**
     * A stream's live row is redrawn at most once per this many milliseconds.
     */
    private val LIVE_REDRAW_MS = 250L
    /**
     * The feed keeps at most this many rows; older rows are dropped from the top.
     */
    private val FEED_MAX_LINES = 120
    /**
     * Stream keys for the two live previews: the peer's translated speech, and the local user's
     * own speech.
     */
    internal val LIVE_TRANSLATION = "translation"
    internal val LIVE_ORIGINAL = "original"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen and not cancelable by back or outside taps.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        isCancelable = false

        // Missing arguments fall back to an empty call id and an outgoing call.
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
     * Only everAccepted is saved. The other state comes back from the arguments and from the
     * server reads started in onViewCreated.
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
     * Acts only while the view exists. The column layout and the meter and card sizes are
     * recomputed for the new configuration after the next layout pass.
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
        // Moves five blocks (identity, status, meters, accept and end) between a single column and
        // two side-by-side columns.
        val card = binding.callConnectedCard
        val landscape =
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Returns at once when nothing changed. On a first portrait pass this keeps the inflated
        // layout untouched; a landscape pass rebuilds only when the columns are missing.
        if (landscape == modalIsLandscape &&
            (modalLeftColumn != null || !landscape)
        ) return

        // Each block is found by walking up from a known view inside it. If any block cannot be
        // found, the layout is left as it is.
        val identity = binding.callIdentityRow.parent as? View ?: return
        val status = binding.statusText.parent?.parent as? View ?: return
        val meters = binding.audioMetersContainer
        val accept = binding.acceptButton.parent as? View ?: return
        val end = binding.endButton.parent as? View ?: return
        val movable = listOf(identity, status, meters, accept, end)
        // Every block is detached from its current parent, a column or the card, before the card
        // is cleared. This lets it be added again without Android's "child already has a parent"
        // error.
        movable.forEach { view ->
            (view.parent as? ViewGroup)?.removeView(view)
        }
        card.removeAllViews()
        modalIsLandscape = landscape

        if (landscape) {
            val left = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
            }
            val right = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
            }
            // 10 dp in pixels, used as padding between the columns; for example 26 px at density
            // 2.625.
            val gap = (10f * resources.displayMetrics.density).toInt()
            left.setPadding(0, 0, gap, 0)
            right.setPadding(gap, 0, 0, 0)
            left.addView(identity)
            left.addView(status)
            right.addView(meters)
            right.addView(accept)
            right.addView(end)
            card.orientation = LinearLayout.HORIZONTAL
            // Zero width with equal weights splits the card width in half between the two columns.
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
            // Portrait puts the five blocks back directly under the card in their fixed order.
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
        _binding = FragmentCallBinding.inflate(inflater, container, false)
        return binding.root
    }




    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Used by startAcceptedAudioSession to gate audio setup on the microphone permission. A
        // denial while the fragment is attached shows a toast.
        audioPermissionHelper = AudioPermissionHelper(this) { granted ->
            if (!granted && isAdded) {
                Toast.makeText(
                    requireContext(),
                    "Microphone permission is required for audio calls",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Configures the shared Retrofit client with the session token before the server calls
        // below use it.
        sessionManager.authToken?.let { RetrofitClient.configure(it) }
        currentUserId = sessionManager.getCurrentUserId()
        // Without a peer name, the text from the layout is kept.
        binding.callDetailText.text = peerName ?: binding.callDetailText.text
        // The avatar initial is the first non-space character in upper case, so " zed" gives "Z";
        // with no name it is "?".
        binding.callAvatarInitial.text =
            peerName?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        binding.callCallingModalName.text = peerName ?: binding.callCallingModalName.text
        binding.callCallingModalAvatarInitial.text =
            peerName?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        // The visible cancel button forwards through performClick to the decline button for
        // incoming calls or the cancel button for outgoing ones, so both share that button's
        // handler. renderState keeps those buttons hidden.
        binding.callCallingModalCancelButton.setOnClickListener { v ->
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            ButtonPressEffect.flash(v)
            val rejectBtn = if (isIncoming) binding.declineButton else binding.cancelButton
            rejectBtn.performClick()
        }
        loadPeerAvatarPhoto()
        loadSubtitlesPreference()

        // Without an initial status, incoming calls start as "incoming" and outgoing calls as
        // "calling".
        val resolvedInitialStatus = initialStatus ?: if (isIncoming) "incoming" else "calling"
        renderState(isIncoming, resolvedInitialStatus)
        // Realtime events, the 8 s poll, a one-off call read, the signal backlog and the heartbeat
        // all start here. A state change reaches the screen by whichever of them delivers it
        // first.
        startRealtimeCallEvents()
        startCallStatusPollFallback()
        // The call as it stands now: one the callee declined as busy shows "Busy" and closes at once.
        viewLifecycleOwner.lifecycleScope.launch { runCatching { api.getCall(callId).body() }.getOrNull()?.let { if (!terminalStateReached) applyCallState(it) } }
        fetchSignalBacklogOnce()
        startCallHeartbeat()
        prefetchRingtonePreference()
        viewLifecycleOwner.lifecycleScope.launch {
            LanguageRepository.refresh(api)
        }
        // A screen opened for an already accepted call starts audio at once, and only the caller's
        // side creates the offer.
        if (resolvedInitialStatus == "accepted") {
            startAcceptedAudioSession(!isIncoming)
        }

        // All four action buttons follow one pattern: drop taps during a configuration change,
        // play the click and the tone, flash, then run the suspend action in the view scope.
        binding.acceptButton.setOnClickListener { v ->
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            v.playSoundEffect(SoundEffectConstants.CLICK)
            playButtonTone(); ButtonPressEffect.flash(v); viewLifecycleOwner.lifecycleScope.launch { acceptCallFromUi() }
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
        // Each tap flips the speaker flag and applies it to routing, the button and the proximity
        // wake lock.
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
        // Without fast mode, tapping the active button turns translation off and tapping the other
        // switches to its mode. In fast mode setUpInternalFastTranslation replaces both listeners.
        binding.translationButton1.setOnClickListener {
            playButtonTone()
            requestTranslationMode(if (translationMode == 1) 0 else 1)
        }
        binding.translationButton2.setOnClickListener {
            playButtonTone()
            requestTranslationMode(if (translationMode == 2) 0 else 2)
        }
        // Must run after the default listeners above, because it overrides the two translation
        // buttons.
        if (fastOn) setUpInternalFastTranslation()

        // Paints the toggles for the starting state before any server data arrives.
        syncMuteButtonState()
        syncSimplexButtonState()
        syncTranslationButtonState()
        // The mic gain applies to every audio engine that is currently present.
        binding.micGainSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.micGainValueText.text = "$progress%"
                // Programmatic progress changes, such as applyDefaultAudioLevels, update only the
                // label. A drag also sets the gain on every present engine, for example 80 gives
                // 0.8.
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
        // A plain tap only takes effect while Simplex is off; while it is on, the touch listener
        // below consumes every event.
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
            // Returning false when Simplex is off lets the click listener toggle mute. While it is
            // on, every event is consumed, so no click ever fires.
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
            // Simplex push-to-talk on volume up applies only when fast mode did not claim the key;
            // key-up stops the talk turn after the release delay.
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
                // The label follows every change; only user drags change the gain, and which gain
                // depends on the active mode.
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
                    // Only voice-call stream changes count. The percent is the volume times 100
                    // over the maximum, so 3 of 5 gives 60.
                    val stream = intent?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                    if (stream != AudioManager.STREAM_VOICE_CALL) return
                    val am = requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
                    // coerceAtLeast(1) keeps the division defined when a device reports a maximum
                    // of 0.
                    val max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL).coerceAtLeast(1)
                    val pct = ((am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100) / max)
                    // Compares with the slider capped at 100, so a slider above 100% is not pulled
                    // back while the stream is at its maximum. The update is programmatic, so the
                    // slider listener changes only its label.
                    if (binding.incomingVolumeSeekBar.progress.coerceAtMost(100) != pct) setIncomingProgress(pct)
                }
            }
            volumeChangeReceiver = receiver
            // core 1.6 has no ContextCompat.registerReceiver, so the flag is passed as it does.
            val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
            // From Android 13 a receiver registered at runtime must declare whether it is
            // exported; older versions take no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                requireContext().registerReceiver(receiver, filter)
            }
        }
        binding.translationVolumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.translationVolumeValueText.text = "$progress%"
                if (!fromUser) return
                // The translation engine's gain follows the slider whether or not fast mode is on.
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
    internal fun setLevelBarProgress(bar: View, percent: Int) {
        // Integer arithmetic: a parent 200 px wide at 45 gives a bar 90 px wide.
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


    // ── Configuration ───────────────────────────────────────────────────────


    // ── State ───────────────────────────────────────────────────────────────


    // ── Audio engine ────────────────────────────────────────────────────────






    // ── State machine conflict guards ────────────────────────────────────────



    // ── Tor session token ────────────────────────────────────────────────────


    // ── Transport switching guards ───────────────────────────────────────────


    // ── View binding ─────────────────────────────────────────────────────────


    // ── Signals received before the engine exists ────────────────────────────


    // ── Pre-warm and pre-accept hold ─────────────────────────────────────────



    // ── Audio level monitoring ───────────────────────────────────────────────

    private fun startAudioLevelMonitoring() {
        // Every 300 ms it asks the WebRTC engine for the local and remote levels (0 to 1) and
        // turns them into bar percentages, so 0.37 becomes 37. Only one loop runs at a time, and
        // it ends on cancel or in the terminal state. The other engines are not read here.
        if (audioLevelJob?.isActive == true) return
        audioLevelJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive && !terminalStateReached) {
                audioCallEngine?.let { engine ->
                    if (_binding != null) {
                        engine.fetchAudioLevels { local, remote ->
                            val localD = local.toDouble()
                            val remoteD = remote.toDouble()
                            if (guestCallRaceActive) {
                                Log.d(
                                    "CallScreenFragment",
                                    "[guest-race][audio-diag] local=$localD remote=$remoteD callId=$callId",
                                )
                            }
                            // The level callback may arrive on another thread, so the bars are set
                            // on Main.
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                                setLevelBarProgress(binding.micLevelBar, (localD * 100).toInt().coerceIn(0, 100))
                                setLevelBarProgress(binding.incomingLevelBar, (remoteD * 100).toInt().coerceIn(0, 100))
                            }
                        }
                    }
                }
                delay(300)
            }
        }
    }

    /**
     * Cancels the polling and empties both bars when the view still exists.
     */
    private fun stopAudioLevelMonitoring() {
        audioLevelJob?.cancel()
        audioLevelJob = null
        if (_binding != null) {
            setLevelBarProgress(binding.micLevelBar, 0)
            setLevelBarProgress(binding.incomingLevelBar, 0)
        }
    }

    // ── Audio engine setup ───────────────────────────────────────────────────

    private fun setupAudioEngine(servers: List<IceServerConfig>? = null, forceRelay: Boolean = false, prewarm: Boolean = false) {
        // On accept, complete the coordinator bind that was deferred during pre-accept.
        if (!prewarm && audioCallEngine != null && coordinatorBindPending) {
            completePendingCoordinatorBind()
            return
        }
        // An engine, or any forced-tier binding already in place, makes this a no-op, so repeated
        // "accepted" updates never create a second engine.
        if (audioCallEngine != null || torOnlyCallBound || httpPollingOnlyCallBound || tlsTcpOnlyCallBound) return
        // During a manual tier or a switch, WebRTC is not rebuilt here. A reset-and-reconnect may
        // rebuild only when it passes its own servers.
        if (manualStreamTierActive || protocolSwitchInProgress || (resetAndReconnectInFlight && servers == null)) return
        // A web guest call clears the race state on each setup.
        if (callSource == "web_guest") {
            guestCallRaceActive = true
            guestCallRaceWinner = null
            guestWebRtcVerifyAttempt = 0
        }

        // Forced Tor binds the call to a Tor controller and builds no WebRTC engine. An existing
        // Tor session token means a Tor session was already proposed or adopted, so nothing is
        // bound again.
        if (ConnectionTransportManager.isForceTorMediaEnabled()) {
            if (torSessionToken != null) return
            torOnlyCallBound = true
            ConnectionTransportManager.bindActiveCall(
                callId,
                buildForceTorMediaController(),
            )
            return
        }

        // A forced non-ICE tier is handled the same way as forced Tor: bind its controller once,
        // guarded by that tier's session token, and build no WebRTC engine.
        when (ConnectionTransportManager.currentForcedNonIceTier()) {
            com.dravelix.app.transport.MediaTierId.TIER3_HTTP_POLLING -> {
                if (httpPollingSessionToken != null) return
                httpPollingOnlyCallBound = true
                ConnectionTransportManager.bindActiveCall(
                    callId,
                    buildForceHttpPollingMediaController(),
                )
                return
            }
            com.dravelix.app.transport.MediaTierId.TIER4_TOR -> {
                if (torSessionToken != null) return
                torOnlyCallBound = true
                ConnectionTransportManager.bindActiveCall(
                    callId,
                    buildForceTorMediaController(),
                )
                return
            }
            com.dravelix.app.transport.MediaTierId.TIER5_TLS_TCP -> {
                if (tlsTcpSessionToken != null) return
                tlsTcpOnlyCallBound = true
                ConnectionTransportManager.bindActiveCall(
                    callId,
                    buildForceTlsTcpMediaController(),
                )
                return
            }
            else -> {}
        }

        // The engine uses the reconnect servers when they are given, otherwise the repository's
        // current servers.
        val engine = AudioCallEngine(
            context = requireContext().applicationContext,
            transport = WebRtcTransport(
                iceServers = servers ?: IceServerRepository.servers,
            ),
        )
        // Where WebRTC's native library can't load, the call is bound without this engine, so the
        // coordinator's ladder moves on to a tier that runs.
        if (runCatching { engine.initialize() }.isFailure) {
            // The failed engine is still bound only on the plain first setup: not a reconnect with
            // its own servers, not a pre-warm, not a guest race, and not when the coordinator's
            // bound call is already this one.
            if (servers == null && !prewarm && !guestCallRaceActive && MediaRouteCoordinator.boundCallId != callId) {
                ConnectionTransportManager.bindActiveCall(callId, buildCallMediaController(engine), isOfferer = !isIncoming)
            }
            return
        }
        // When pre-warming an incoming call (engine created before Accept tap),
        // gate the audio track off until the user taps Accept.
        if (prewarm && isIncoming) engine.setAudioGate(false)
        // A reconnect applies its own ICE tier and relay choice.
        if (servers != null) {
            engine.applyIceTier(servers, forceRelay)
        }
        // Guest calls always apply the repository servers with forceRelay set.
        if (guestCallRaceActive) {
            engine.applyIceTier(IceServerRepository.servers, true)
        }
        // Local ICE candidates are sent only once the peer id is known; a candidate found before
        // that is dropped.
        engine.setIceCandidateCallback { candidate, sdpMid, sdpMLineIndex ->
            val remoteUserId = remoteUserId ?: return@setIceCandidateCallback
            viewLifecycleOwner.lifecycleScope.launch {
                relayIceCandidate(remoteUserId, candidate, sdpMid, sdpMLineIndex)
            }
        }

        // Protocol label callback
        engine.setConnectionProtocolCallback { protocolLabel ->
            viewLifecycleOwner.lifecycleScope.launch {
                reportProtocolLabelShared(protocolLabel)
            }
        }

        // Report media connection state to the transport manager.
        engine.setConnectionStateCallback { connected ->
            if (connected) {
                mediaEverConnected = true
            }
            ConnectionTransportManager.onMediaConnectionStateChanged(callId, connected)
        }

        // When another transport already won the guest race, this engine is closed and never
        // stored.
        if (guestCallRaceActive && (guestCallRaceWinner == "http_polling" || guestCallRaceWinner == "tls_tcp")) {
            engine.close()
            return
        }

        // An incoming pre-warm holds ICE work until Accept; every other setup clears the hold.
        preAcceptHold = prewarm && isIncoming

        audioCallEngine = engine
        // A running translation session picks its mic source again now that a WebRTC engine
        // exists.
        if (translationAudioActive) {
            reconcileTranslationMicSource()
        }

        // Replay any signals that arrived before engine was ready
        val drained = synchronized(pendingPreEngineSignals) { pendingPreEngineSignals.toList().also { pendingPreEngineSignals.clear() } }
        if (drained.isNotEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch { handlePendingSignals(drained) }
        }

        // In a guest race the connection callback set above is replaced. The first WebRTC connect
        // claims the race, stops the HTTP Polling and TLS/TCP engines and schedules the one-way
        // check.
        if (guestCallRaceActive) {
            engine.setConnectionStateCallback { connected ->
                if (!connected || guestCallRaceWinner != null) return@setConnectionStateCallback
                guestCallRaceWinner = "webrtc"
                Log.i("CallScreenFragment", "[guest-race] WebRTC (TIER1) connected first callId=$callId - stopping HTTP Polling/TIER5 attempts")
                reportProtocolLabelShared("TIER1 • WEBRTC")
                httpPollingAudioEngine?.stop()
                httpPollingAudioEngine = null
                tlsTcpAudioEngine?.stop()
                tlsTcpAudioEngine = null
                scheduleGuestWebRtcBidirectionalVerification(callId)
            }
        } else if (servers == null) {
            // Bind the WebRTC engine to the coordinator as the call MediaController.
            // On pre-accept prewarm, defer the bind until Accept.
            if (prewarm) {
                coordinatorBindPending = true
            } else {
                ConnectionTransportManager.bindActiveCall(
                    callId,
                    buildCallMediaController(engine),
                    isOfferer = !isIncoming,
                )
            }
        }
        // Every engine setup restarts the 45 s signal refetch window.
        startSignalBacklogRefetch()
    }

    /**
     * Called on Accept after an incoming pre-warm. It binds the engine that already exists, with
     * isOfferer false for incoming calls, and restarts the signal refetch.
     */
    private fun completePendingCoordinatorBind() {
        coordinatorBindPending = false
        val engine = audioCallEngine ?: return
        ConnectionTransportManager.bindActiveCall(
            callId,
            buildCallMediaController(engine),
            isOfferer = !isIncoming,
        )
        startSignalBacklogRefetch()
    }

    /**
     * Builds the WebRTC engine and sends the offer while the call is still calling or ringing, so
     * negotiation runs before the callee answers. Skipped for guests, forced or manual tiers, a
     * switch in progress, or an unknown peer.
     */
    private fun preWarmOutgoingCall() {
        if (preWarmStarted || isIncoming || terminalStateReached || audioCallEngine != null || offerStarted) return
        if (remoteUserId == null || callSource == "web_guest") return
        if (ConnectionTransportManager.isForceTorMediaEnabled() ||
            ConnectionTransportManager.currentForcedNonIceTier() != null ||
            manualStreamTierActive ||
            protocolSwitchInProgress ||
            resetAndReconnectInFlight
        ) return

        preWarmStarted = true
        // With prewarm set, the coordinator bind waits. If setup produced no engine, the flag is
        // cleared so a later status update can try again.
        setupAudioEngine(prewarm = true)
        if (audioCallEngine == null) {
            preWarmStarted = false
            return
        }
        createAndSendOffer()
    }

    /** Runs immediately, or queues until Accept (incoming pre-warm). */
    suspend fun runOrHold(action: suspend () -> Unit) {
        // Actions queue in arrival order, and releasePreAcceptHold runs them in that order.
        if (preAcceptHold) {
            heldActions += action
            return
        }
        action()
    }

    /**
     * On Accept, opens the audio gate that the incoming pre-warm closed, then runs the held
     * actions in one coroutine. The list is copied and cleared before the replay, so it cannot
     * change under the loop.
     */
    private fun releasePreAcceptHold() {
        if (!preAcceptHold) return
        preAcceptHold = false
        audioCallEngine?.setAudioGate(true)
        val actions = heldActions.toList()
        heldActions.clear()
        viewLifecycleOwner.lifecycleScope.launch {
            actions.forEach { it() }
        }
    }

    /**
     * Builds the engine before Accept with its audio gate closed. The callee side sends no offer;
     * the caller's offer is answered through handleSignal.
     */
    private fun preWarmIncomingCall() {
        if (preWarmStarted || !isIncoming || terminalStateReached || audioCallEngine != null) return
        if (remoteUserId == null || callSource == "web_guest") return
        if (ConnectionTransportManager.isForceTorMediaEnabled() ||
            ConnectionTransportManager.currentForcedNonIceTier() != null ||
            manualStreamTierActive ||
            protocolSwitchInProgress ||
            resetAndReconnectInFlight
        ) return

        preWarmStarted = true
        setupAudioEngine(prewarm = true)
        if (audioCallEngine == null) {
            preWarmStarted = false
            return
        }
    }

    /**
     * Returns false only when the peer id is unknown; otherwise true, and when no engine exists
     * the createOffer call is skipped. The flag is set before the offer is created, so a second
     * call does not start another.
     */
    private fun createAndSendOffer(): Boolean {
        if (offerStarted) return true
        val remoteId = remoteUserId ?: return false
        offerStarted = true
        audioCallEngine?.createOffer(
            onSuccess = { sdp ->
                viewLifecycleOwner.lifecycleScope.launch {
                    sendOfferSignal(remoteId, sdp)
                }
            },
            onError = { error ->
                viewLifecycleOwner.lifecycleScope.launch {
                    showOfferError(error)
                }
            },
        )
        return true
    }





    // After the guest race picked WebRTC, checks that the peer actually hears us; a one-way
    // connection is torn down and the other transports are tried again.
    private fun scheduleGuestWebRtcBidirectionalVerification(forCallId: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Six seconds after WebRTC wins, the check runs only if this fragment still shows the
            // same call and WebRTC is still the winner.
            delay(6_000)
            if (!isAdded || this@CallScreenFragment.callId != forCallId) return@launch
            if (guestCallRaceWinner != "webrtc") return@launch
            val engine = audioCallEngine ?: return@launch
            // Turns the engine's one-shot callback into a suspending result.
            val peerReceiving = suspendCancellableCoroutine { continuation ->
                engine.verifyRemoteReceivingAudio { receiving -> continuation.resume(receiving) }
            }
            // Both conditions are checked again after the suspension, because the race or the call
            // may have changed while it waited.
            if (peerReceiving || !isAdded || this@CallScreenFragment.callId != forCallId) return@launch
            if (guestCallRaceWinner != "webrtc") return@launch
            Log.w(TAG, "[guest-race] WebRTC connected but one-way (peer not receiving our audio) callId=$forCallId attempt=$guestWebRtcVerifyAttempt - switching protocol")
            audioCallEngine?.close()
            audioCallEngine = null
            guestCallRaceWinner = null
            // The failed WebRTC engine is closed and the winner cleared either way. After two
            // retries, no further transport is launched from here.
            if (guestWebRtcVerifyAttempt >= 2) {
                Log.w(TAG, "[guest-race] giving up bidirectional-verification retries callId=$forCallId - leaving the call on whichever transport connects next")
                return@launch
            }
            // The retry runs HTTP Polling and, unless the Tor switch succeeds, TLS/TCP in
            // parallel; each skips itself if a winner appeared first.
            guestWebRtcVerifyAttempt++
            launch {
                if (!isAdded || guestCallRaceWinner != null) return@launch
                verifyGuestHttpPolling()
            }
            launch {
                if (!isAdded || guestCallRaceWinner != null) return@launch
                // TLS/TCP is tried only when the Tor switch returns false.
                if (!performTorSwitch()) {
                    verifyGuestTlsTcp()
                }
            }
        }
    }

    /**
     * Wraps this fragment as the coordinator's media controller for the call.
     */
    private fun buildCallMediaController(
        engine: AudioCallEngine
    ): MediaRouteCoordinator.CallMediaController {
        return CallScreenMediaController(this)
    }

    /**
     * Beeps once a second on the voice-call stream until stopDisconnectSignal cancels the job. The
     * finally block releases the generator on cancel too.
     */
    internal fun startDisconnectSignal() {
        if (disconnectSignalJob?.isActive == true) return
        disconnectSignalJob = viewLifecycleOwner.lifecycleScope.launch {
            val toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            try {
                while (isActive) {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
                    delay(1_000)
                }
            } finally {
                toneGenerator.release()
            }
        }
    }

    internal fun stopDisconnectSignal() {
        disconnectSignalJob?.cancel()
        disconnectSignalJob = null
    }

    /**
     * Writes a row with the user, call id, peer, direction, current protocol label and time, so
     * the call can later be found as interrupted. Errors are swallowed by runCatching.
     */
    internal fun persistInterruptedCallSession() {
        val userId = sessionManager.getCurrentUserId() ?: return
        val path = _binding?.callProtocolText?.text?.toString()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                AppDatabase.getInstance(requireContext()).interruptedCallDao().set(
                    InterruptedCallEntity(
                        userId,
                        callId,
                        peerId,
                        peerName,
                        isIncoming,
                        path,
                        System.currentTimeMillis()
                    )
                )
            }
        }
    }

    /**
     * GlobalScope and the application context keep the clear from being cancelled with this view.
     */
    internal fun clearInterruptedCallSession() {
        val userId = sessionManager.getCurrentUserId() ?: return
        val appContext = requireContext().applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            com.dravelix.app.ui.call.clearInterruptedCallSession(appContext, userId)
        }
    }

    /**
     * Controllers for the three forced non-ICE tiers, each wrapping this fragment.
     */
    private fun buildForceTorMediaController(): MediaRouteCoordinator.CallMediaController {
        return ForceTorMediaController(this)
    }

    private fun buildForceHttpPollingMediaController(): MediaRouteCoordinator.CallMediaController {
        return ForceHttpPollingMediaController(this)
    }

    private fun buildForceTlsTcpMediaController(): MediaRouteCoordinator.CallMediaController {
        return ForceTlsTcpMediaController(this)
    }

    /**
     * Ends the call locally when media is reported lost for good, except while a manual switch
     * runs. A toast names Tor or HTTP Polling when that forced tier failed.
     */
    internal fun reportMediaPermanentlyLostShared() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            stopTorConnectingBlink()
            if (!isAdded || terminalStateReached) return@launch
            if (protocolSwitchInProgress) return@launch
            if (ConnectionTransportManager.isForceTorMediaEnabled()) {
                Toast.makeText(requireContext(), "Tor connection failed", Toast.LENGTH_LONG).show()
            }
            if (httpPollingOnlyCallBound) {
                Toast.makeText(requireContext(), "HTTP Polling connection failed", Toast.LENGTH_LONG).show()
            }
            renderTerminalState("ended")
            // Dismissal uses the fragment's lifecycleScope rather than the view's.
            lifecycleScope.launch {
                if (isAdded) dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Maps engine labels to display tiers numbered from 1, checked in order so the first match
     * wins. For example "TIER1 • WEBRTC" becomes "Tier 2", "TIER3 • HTTP POLLING" becomes "Tier
     * 4", and "TOR • OBFS4" becomes "Tier 5". Labels that match nothing are shown unchanged.
     */
    internal fun toTierDisplayLabel(rawLabel: String): String {
        val normalized = rawLabel.uppercase()
        return when {
            normalized.contains("TIER0") || normalized.contains("DIRECT") -> "Tier 1"
            normalized.contains("TIER1") || normalized.contains("METERED") -> "Tier 2"
            normalized.contains("TIER2") || normalized.contains("OWN_COTURN") || normalized.contains("OWN)") -> "Tier 3"
            normalized.contains("TIER3") || normalized.contains("HTTP") || normalized.contains("POLLING") -> "Tier 4"
            normalized.contains("TIER4") || normalized.contains("TOR") -> "Tier 5"
            normalized.contains("TIER5") || normalized.contains("TLS") -> "Tier 6"
            else -> rawLabel
        }
    }

    /**
     * Shows the tier of the active call media path and ends the Tor connecting blink; if the
     * blink was running and the path is Tor, the connected chime is played.
     */
    internal fun reportProtocolLabelShared(label: String) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            if (!isAdded || _binding == null) return@launch
            val wasBlinking = torConnectingBlinkJob != null
            stopTorConnectingBlink()
            binding.callProtocolText.text = toTierDisplayLabel(label)
            binding.callProtocolText.visibility = View.VISIBLE
            // The chime plays only when the connecting blink was running, which showTorConnecting
            // starts at the beginning of a Tor switch, and the new label is a Tor one.
            if (wasBlinking && label.startsWith("TOR")) {
                playTorConnectedChime()
            }
        }
    }



    /**
     * Tells releaseMediaTransportsExcept which engine to keep.
     */
    private enum class ActiveMediaTransport { WEBRTC, HTTP_POLLING, TLS_TCP, TOR }
    /**
     * Shows "Connecting..." on the protocol badge and flips its alpha between 1 and 0 every
     * second. stopTorConnectingBlink or the next label report ends it.
     */
    private fun showTorConnecting() {
        if (_binding == null) return
        torConnectingBlinkJob?.cancel()
        binding.callProtocolText.text = "Connecting..."
        binding.callProtocolText.visibility = View.VISIBLE
        binding.callProtocolText.alpha = 1f
        torConnectingBlinkJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            var visible = true
            while (isActive) {
                delay(1000)
                if (_binding == null) return@launch
                visible = !visible
                binding.callProtocolText.alpha = if (visible) 1f else 0f
            }
        }
    }

    /**
     * Also restores full alpha, so a blink cancelled mid-cycle does not leave the badge hidden.
     */
    private fun stopTorConnectingBlink() {
        torConnectingBlinkJob?.cancel()
        torConnectingBlinkJob = null
        if (_binding != null) binding.callProtocolText.alpha = 1f
    }

    /**
     * A short beep on the voice-call stream. The generator is released 200 ms later, even if the
     * coroutine is cancelled.
     */
    private fun playTorConnectedChime() {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 90)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                // Let the tone finish before freeing the generator.
                try {
                    delay(200L)
                } finally {
                    tone.release()
                }
            }
        } catch (e: Exception) {
            Log.w("CallScreenFragment", "Failed to play Tor-connected chime: ${e.message}")
        }
    }

    /**
     * Proposes a new Tor media session (token, key, epoch) to the peer, waits for Tor to become
     * ready and then confirms the epoch with the peer before starting the Tor audio engine.
     */
    internal suspend fun performTorSwitch(): Boolean {
        showTorConnecting()
        val peerId = remoteUserId ?: return false
        // The local epoch grows by one per proposal. The token and key are stored before sending,
        // so an incoming proposal can be compared against them at once.
        torKeyEpoch += 1
        val epoch = torKeyEpoch
        val proposedKey = CallMediaCrypto.generateKey()
        val proposedToken = UUID.randomUUID().toString()
        torSessionToken = proposedToken
        torSessionKey = proposedKey
        Log.i(
            "CallScreenFragment",
            "[epoch] proposing callId=$callId sessionId=$proposedToken epoch=$epoch " +
                "fingerprint=${CallMediaCrypto.fingerprint(proposedKey)} reason=switch-to-tor",
        )
        val proposal = SignalPayload(
            torSessionToken = proposedToken,
            torSessionKeyBase64 = CallMediaCrypto.keyToBase64(proposedKey),
            keyEpoch = epoch,
        )
        sendSignal("TOR_MEDIA_READY", peerId, proposal)
        val bootstrapMs = ConnectionTransportManager.torBootstrapTimeoutMs()
        // Ten seconds on top of the bootstrap timeout for ensureTorReady. A timeout, or any result
        // other than true, aborts before any engine is torn down.
        val waitMs = bootstrapMs + 10_000L
        val peerReady = withTimeoutOrNull(waitMs) { ensureTorReady() } == true
        if (!peerReady) return false

        // One media owner at a time while starting Tor tier.
        releaseMediaTransportsExcept(ActiveMediaTransport.TOR)
        audioCallEngine?.close()
        audioCallEngine = null
        // Marks a non-ICE tier as active, so setupAudioEngine will not rebuild WebRTC during or
        // after the switch.
        manualStreamTierActive = true

        // Bounded re-negotiation: if the session token changes under us, re-read the current
        // session and confirm again, up to 3 attempts, then fail.
        repeat(3) {
            // Read again on each attempt, because handleTorMediaReady may have replaced the token,
            // key and epoch with a lower peer proposal.
            val sessionToken = torSessionToken ?: proposedToken
            val sessionKey = torSessionKey ?: proposedKey
            val sessionEpoch = torKeyEpoch
            val confirmed = confirmEpochWithPeer(peerId, sessionToken, sessionEpoch)
            if (confirmed) {
                return startTorAudioEngine(sessionToken, sessionKey, sessionEpoch)
            }
            // Only retry when the token was replaced meanwhile.
            val currentToken = torSessionToken
            if (currentToken == sessionToken) {
                Log.w("CallScreenFragment", "[epoch] peer did not confirm callId=$callId sessionId=$sessionToken epoch=$sessionEpoch - aborting Tor switch")
                return false
            }
            Log.i("CallScreenFragment", "[epoch] token changed under us callId=$callId was=$sessionToken now=$currentToken - re-confirming with the winning proposal")
        }
        // Three token changes in a row also give up with false.
        return false
    }

    /**
     * Sends a TOR_MEDIA_ACK for the given session and epoch and waits for the peer's ack.
     * Returns true when the peer acknowledged the same session in time.
     */
    private suspend fun confirmEpochWithPeer(
        peerId: String,
        sessionId: String,
        epoch: Int,
    ): Boolean {
        // getOrPut reuses a waiter that an early ack already completed, so the await returns at
        // once in that case.
        val deferred = pendingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }
        val ackPayload = SignalPayload(
            torSessionToken = sessionId,
            keyEpoch = epoch,
        )
        sendSignal("TOR_MEDIA_ACK", peerId, ackPayload)
        Log.i("CallScreenFragment", "[epoch] sent ack, awaiting peer's callId=$callId sessionId=$sessionId epoch=$epoch")

        // Wait for the peer's ACK, bounded by the Tor bootstrap timeout.
        val waitMs = ConnectionTransportManager.torBootstrapTimeoutMs() + 20_000L
        // A timeout gives null, which counts as false.
        val ok = withTimeoutOrNull(waitMs) { deferred.await() } ?: false
        // The waiter is removed in both cases, so the map only ever holds waits still in progress.
        pendingEpochAcks.remove(sessionId)
        if (!ok) {
            Log.w("CallScreenFragment", "[epoch] timed out waiting for peer ack callId=$callId sessionId=$sessionId epoch=$epoch")
        } else {
            Log.i("CallScreenFragment", "[epoch] confirmed both sides callId=$callId sessionId=$sessionId epoch=$epoch")
        }
        return ok
    }

    /**
     * Completes the pending ack waiter for the session named in an incoming TOR_MEDIA_ACK.
     */
    private fun handleTorMediaAck(signal: SignalMessage) {
        // Ignores acks that lack a payload, a session token or an epoch.
        val payload = signal.payload ?: return
        val sessionId = payload.torSessionToken ?: return
        val epoch = payload.keyEpoch ?: return
        Log.i("CallScreenFragment", "[epoch] received ack callId=$callId sessionId=$sessionId epoch=$epoch")
        // An ack that arrives before its wait is registered is kept, so that wait completes at
        // once; repeat acks for an already completed waiter are dropped. Matching is by session
        // token alone, and the epoch is only logged.
        val deferred = pendingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }
        if (deferred.isActive) {
            deferred.complete(true)
        }
    }






    /**
     * Stops any earlier Tor engine, builds one against the relay with the auth token, call id and
     * session token in the query, and waits up to the Tor bootstrap timeout for the listener to
     * complete the result. Without an auth token it returns false before building anything.
     */
    private suspend fun startTorAudioEngine(sessionToken: String, key: ByteArray, keyEpoch: Int): Boolean {
        torAudioEngine?.stop()
        val authToken = sessionManager.getAuthToken() ?: return false
        val d = CompletableDeferred<Boolean>()
        val query = "token=$authToken&callId=$callId&sessionToken=$sessionToken"
        // The listener receives the deferred that the wait at the end of this method awaits.
        val engine = TorAudioEngine(resolveRelayBaseUrl(), query, key, keyEpoch, callId, TorAudioEngineListener(this, d))
        torAudioEngine = engine
        engine.setAutoGainEnabled(agcEnabled)
        val audio = requireContext().getSystemService(AudioManager::class.java)
        // Voice call mode is set before the engine starts, and only when it is not already set.
        if (audio != null && audio.mode != AudioManager.MODE_IN_COMMUNICATION) audio.mode = AudioManager.MODE_IN_COMMUNICATION
        applySpeakerState()
        engine.start()
        return withTimeoutOrNull(ConnectionTransportManager.torBootstrapTimeoutMs()) { d.await() } ?: false
    }


    /**
     * Same propose-and-confirm flow as Tor, without a readiness wait. The proposal goes out, every
     * other transport is released, and the epoch is confirmed, with up to three attempts when the
     * token is replaced. Each ack wait lasts up to 120 s.
     */
    suspend fun performHttpPollingSwitch(): Boolean {
        val remoteUserId = remoteUserId ?: return false
        // Pre-increment: an epoch of 2 before the switch makes this proposal carry 3.
        val keyEpoch = ++httpPollingKeyEpoch
        val candidateKey = CallMediaCrypto.generateKey()
        val candidateToken = java.util.UUID.randomUUID().toString()
        httpPollingSessionToken = candidateToken
        httpPollingSessionKey = candidateKey
        Log.i("CallScreenFragment", "[http-poll][epoch] proposing callId=$callId sessionId=$candidateToken epoch=$keyEpoch fingerprint=${CallMediaCrypto.fingerprint(candidateKey)}")
        sendSignal(
            type = "HTTP_POLLING_MEDIA_READY",
            receiverId = remoteUserId,
            payload = SignalPayload(
                torSessionToken = candidateToken,
                torSessionKeyBase64 = CallMediaCrypto.keyToBase64(candidateKey),
                keyEpoch = keyEpoch
            )
        )
        // Releasing happens right after the proposal is sent, before the peer confirms anything.
        releaseMediaTransportsExcept(ActiveMediaTransport.HTTP_POLLING)
        audioCallEngine?.close()
        audioCallEngine = null
        manualStreamTierActive = true
        // Re-confirm a bounded number of times when the session token was replaced by another proposal.
        val maxTokenMismatchAttempts = 3
        var attempt = 0
        var ourActiveToken = httpPollingSessionToken ?: candidateToken
        var ourActiveKey = httpPollingSessionKey ?: candidateKey
        var ourActiveEpoch = httpPollingKeyEpoch
        while (attempt < maxTokenMismatchAttempts) {
            // Each attempt uses the values read after the previous one, so an adopted lower-token
            // proposal is the one confirmed next.
            val peerAcked = confirmHttpPollingEpochWithPeer(remoteUserId, ourActiveToken, ourActiveEpoch)
            if (peerAcked) {
                return startHttpPollingAudioEngine(ourActiveToken, ourActiveKey, ourActiveEpoch)
            }
            val currentToken = httpPollingSessionToken
            if (currentToken == ourActiveToken) {
                Log.w("CallScreenFragment", "[http-poll][epoch] peer did not confirm callId=$callId sessionId=$ourActiveToken epoch=$ourActiveEpoch - aborting HTTP Polling switch")
                return false
            }
            // The session token changed since this attempt; re-confirm with the current values.
            Log.i("CallScreenFragment", "[http-poll][epoch] token changed under us callId=$callId was=$ourActiveToken now=$currentToken - re-confirming with the winning proposal")
            ourActiveToken = httpPollingSessionToken ?: candidateToken
            ourActiveKey = httpPollingSessionKey ?: candidateKey
            ourActiveEpoch = httpPollingKeyEpoch
            attempt += 1
        }
        return false
    }

    /**
     * Sends our ack and waits up to 120 s for the peer's ack on the same session token.
     */
    private suspend fun confirmHttpPollingEpochWithPeer(remoteUserId: String, sessionId: String, epoch: Int): Boolean {
        val deferred = pendingHttpPollingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }
        sendSignal("HTTP_POLLING_MEDIA_ACK", remoteUserId, SignalPayload(torSessionToken = sessionId, keyEpoch = epoch))
        Log.i("CallScreenFragment", "[http-poll][epoch] sent ack, awaiting peer's callId=$callId sessionId=$sessionId epoch=$epoch")
        // Wait up to 120 s for the peer's acknowledgement.
        val acked = withTimeoutOrNull(120_000L) { deferred.await() } ?: false
        pendingHttpPollingEpochAcks.remove(sessionId)
        if (acked) {
            Log.i("CallScreenFragment", "[http-poll][epoch] confirmed both sides callId=$callId sessionId=$sessionId epoch=$epoch")
        } else {
            Log.w("CallScreenFragment", "[http-poll][epoch] timed out waiting for peer ack callId=$callId sessionId=$sessionId epoch=$epoch")
        }
        return acked
    }

    /**
     * An ack that arrives before the wait creates and completes the waiter, so the later confirm
     * returns true at once. A second ack for a completed waiter does nothing.
     */
    private fun handleHttpPollingMediaAck(signal: SignalMessage) {
        val sessionId = signal.payload?.torSessionToken ?: return
        pendingHttpPollingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }.takeIf { it.isActive }?.complete(true)
    }



    /**
     * Handles a peer's HTTP Polling proposal. If the local token sorts after the peer's, the
     * peer's token, key and epoch are adopted and the local pending wait fails with false. That
     * makes a running local switch read the new values and confirm again. Otherwise the proposal
     * is ignored and the peer is expected to adopt ours.
     */
    private fun handleHttpPollingMediaReady(signal: SignalMessage) {
        val sid = signal.payload?.torSessionToken ?: return
        val keyB64 = signal.payload?.torSessionKeyBase64 ?: return
        val epoch = signal.payload?.keyEpoch ?: return
        Log.i("CallScreenFragment", "[http-poll][epoch] received proposal callId=$callId peerSessionId=$sid peerEpoch=$epoch localSessionId=$httpPollingSessionToken localEpoch=$httpPollingKeyEpoch")
        // Adopt the peer's proposal when there is no local token or the peer's token sorts lower.
        val shouldAdoptProposal =
            httpPollingSessionToken == null || (httpPollingSessionToken!!.compareTo(sid) > 0)
        // Equal tokens also keep ours, because compareTo returns 0 and the test needs a value
        // greater than 0.
        if (!shouldAdoptProposal) {
            // keep the current token; ignore this proposal message
            return
        }
        val previousProposedToken = httpPollingSessionToken
        httpPollingSessionToken = sid
        httpPollingSessionKey = CallMediaCrypto.keyFromBase64(keyB64)
        httpPollingKeyEpoch = epoch
        if (previousProposedToken != null && previousProposedToken != sid) {
            pendingHttpPollingEpochAcks[previousProposedToken]?.takeIf { it.isActive }?.complete(false)
        }
        // Outside a guest race the WebRTC engine is dropped; in a race it keeps running alongside.
        viewLifecycleOwner.lifecycleScope.launch {
            if (!guestCallRaceActive) {
                audioCallEngine?.close()
                audioCallEngine = null
                manualStreamTierActive = true
            }
            // Replace any in-flight HTTP Polling engine for the previous epoch.
            httpPollingAudioEngine?.stop()
            httpPollingAudioEngine = null
            if (!isAdded) return@launch
            val remoteId = remoteUserId ?: return@launch
            // Start transmitting at this epoch only after the peer confirms it.
            if (!confirmHttpPollingEpochWithPeer(remoteId, sid, epoch)) {
                Log.w("CallScreenFragment", "[http-poll][epoch] peer did not confirm (adopted-proposal path) callId=$callId sessionId=$sid epoch=$epoch")
                return@launch
            }
            // Checked after the ack wait, because another transport can win the race while it
            // lasts.
            if (guestCallRaceActive && guestCallRaceWinner != null) {
                Log.i("CallScreenFragment", "[guest-race] ${guestCallRaceWinner} already won callId=$callId - not starting HTTP Polling")
                return@launch
            }
            // The key is decoded again from the proposal, so the engine gets the peer's key even
            // if a later adoption replaced the stored one.
            val key = CallMediaCrypto.keyFromBase64(keyB64)
            val started = startHttpPollingAudioEngine(sid, key, epoch)
            if (started) {
                reportProtocolLabelShared("TIER3 \u2022 HTTP POLLING")
                // If another transport won while this engine was connecting, the new engine is
                // stopped again.
                if (guestCallRaceActive) {
                    if (guestCallRaceWinner == null) {
                        guestCallRaceWinner = "http_polling"
                        Log.i("CallScreenFragment", "[guest-race] HTTP Polling connected first callId=$callId - stopping WebRTC/TIER5 attempts")
                        audioCallEngine?.close()
                        audioCallEngine = null
                        tlsTcpAudioEngine?.stop()
                        tlsTcpAudioEngine = null
                    } else {
                        httpPollingAudioEngine?.stop()
                        httpPollingAudioEngine = null
                    }
                }
            }
        }
    }

    private suspend fun startHttpPollingAudioEngine(
        sessionToken: String,
        key: ByteArray,
        keyEpoch: Int,
    ): Boolean {
        // If a start for the same token is already in flight, this waits on its result instead of
        // restarting the engine.
        httpPollingStartInFlight?.takeIf { it.first == sessionToken }?.let { (_, deferred) ->
            return withTimeoutOrNull(120_000L) { deferred.await() } ?: false
        }
        httpPollingAudioEngine?.stop()
        val token = sessionManager.authToken ?: return false
        val deferred = CompletableDeferred<Boolean>()
        // Marked as in flight before the engine is built, so a second start for this token
        // arriving during the wait joins it.
        httpPollingStartInFlight = sessionToken to deferred
        val engine = HttpPollingAudioEngine(
            baseUrl = resolveRelayBaseUrl(),
            authToken = token,
            callId = callId,
            sessionKey = key,
            keyEpoch = keyEpoch,
            listener = HttpPollingAudioListener(this, deferred),
        )
        httpPollingAudioEngine = engine
        val audioManager = requireContext().getSystemService(AudioManager::class.java)
        if (audioManager != null && audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        applySpeakerState()
        engine.start()
        // Restore the translation mic source for the newly selected transport.
        reconcileTranslationMicSource()
        val connected = withTimeoutOrNull(120_000L) { deferred.await() } ?: false
        // The marker is cleared only if it still names this token, because a newer start may have
        // replaced it.
        if (httpPollingStartInFlight?.first == sessionToken) {
            httpPollingStartInFlight = null
        }
        return connected
    }






    /**
     * TIER5: proposes a fresh TLS/TCP session to the peer, confirms the epoch with it and starts
     * the TLS/TCP audio engine once both sides agree.
     */
    internal suspend fun performTlsTcpSwitch(): Boolean {
        val receiverId = remoteUserId ?: return false

        // Propose: mint a fresh session token/key and bump the epoch locally. The adopter side
        // (handleTlsTcpMediaReady) may instead adopt a lower-token incoming proposal if one
        // races ours before we finish confirming this one.
        tlsTcpKeyEpoch += 1
        val proposedKey = CallMediaCrypto.generateKey()
        var proposedToken = UUID.randomUUID().toString()
        tlsTcpSessionToken = proposedToken
        tlsTcpSessionKey = proposedKey
        Log.i(TAG, "[tier5][epoch] proposing callId=$callId sessionId=$proposedToken epoch=$tlsTcpKeyEpoch fingerprint=${CallMediaCrypto.fingerprint(proposedKey)}")
        sendSignal(
            type = "TIER5_MEDIA_READY",
            receiverId = receiverId,
            payload = SignalPayload(
                torSessionToken = proposedToken,
                torSessionKeyBase64 = CallMediaCrypto.keyToBase64(proposedKey),
                keyEpoch = tlsTcpKeyEpoch,
            )
        )
        // As with HTTP Polling, the other transports are released right after the proposal, with
        // no readiness wait.
        releaseMediaTransportsExcept(ActiveMediaTransport.TLS_TCP)
        audioCallEngine?.close()
        audioCallEngine = null
        manualStreamTierActive = true

        repeat(TLS_TCP_EPOCH_MAX_TOKEN_RACE_RETRIES) {
            // Re-read the token/key each iteration: a concurrent winning inbound proposal
            // (handleTlsTcpMediaReady) can swap what we need to confirm out from under us.
            val sessionToken = tlsTcpSessionToken ?: proposedToken
            val key = tlsTcpSessionKey ?: proposedKey
            val epoch = tlsTcpKeyEpoch
            if (confirmTlsTcpEpochWithPeer(receiverId, sessionToken, epoch)) {
                return startTlsTcpAudioEngine(sessionToken, key, epoch)
            }
            // Not confirmed. If the session token changed underneath us, a concurrent proposal
            // won the race — re-confirm against the winning token; otherwise our own ack
            // genuinely timed out.
            if (tlsTcpSessionToken != sessionToken) {
                Log.i(TAG, "[tier5][epoch] token changed under us callId=$callId was=$sessionToken now=$tlsTcpSessionToken - re-confirming with the winning proposal")
                // Moves on to the next attempt, up to three in total.
                return@repeat
            }
            Log.w(TAG, "[tier5][epoch] peer did not confirm callId=$callId sessionId=$sessionToken epoch=$epoch - aborting TIER5 TLS/TCP switch")
            return false
        }
        return false
    }

    /**
     * Sends a TIER5_MEDIA_ACK for [sessionToken]/[epoch] and suspends until the peer's ack
     * completes the pending deferred (see [handleTlsTcpMediaAck]) or
     * [TLS_TCP_EPOCH_ACK_TIMEOUT_MS] elapses.
     */
    private suspend fun confirmTlsTcpEpochWithPeer(receiverId: String, sessionToken: String, epoch: Int): Boolean {
        // Reuses a waiter that an early ack already completed.
        val ackSignal = pendingTlsTcpEpochAcks.getOrPut(sessionToken) { CompletableDeferred() }
        sendSignal(
            type = "TIER5_MEDIA_ACK",
            receiverId = receiverId,
            payload = SignalPayload(
                torSessionToken = sessionToken,
                keyEpoch = epoch,
            )
        )
        Log.i(TAG, "[tier5][epoch] sent ack, awaiting peer's callId=$callId sessionId=$sessionToken epoch=$epoch")
        // Both a timeout (null) and a false completion count as not acked.
        val acked = withTimeoutOrNull(TLS_TCP_EPOCH_ACK_TIMEOUT_MS) { ackSignal.await() } == true
        pendingTlsTcpEpochAcks.remove(sessionToken)
        if (!acked) {
            Log.w(TAG, "[tier5][epoch] timed out waiting for peer ack callId=$callId sessionId=$sessionToken epoch=$epoch")
        } else {
            Log.i(TAG, "[tier5][epoch] confirmed both sides callId=$callId sessionId=$sessionToken epoch=$epoch")
        }
        return acked
    }

    /** Completes the pending epoch ack for the session token carried by the peer's TIER5_MEDIA_ACK. */
    private fun handleTlsTcpMediaAck(signal: SignalMessage) {
        // An early ack creates and completes the waiter, and a repeat ack for a completed waiter
        // does nothing.
        val sessionToken = signal.payload?.torSessionToken ?: return
        pendingTlsTcpEpochAcks.getOrPut(sessionToken) { CompletableDeferred() }
            .takeIf { it.isActive }
            ?.complete(true)
    }

    /** Handles the peer's TIER5_MEDIA_READY proposal: adopts it if it wins, then confirms the epoch and starts TLS/TCP media. */
    private fun handleTlsTcpMediaReady(signal: SignalMessage) {
        val payload = signal.payload ?: return
        val incomingToken = payload.torSessionToken ?: return
        val incomingKeyBase64 = payload.torSessionKeyBase64 ?: return
        val incomingEpoch = payload.keyEpoch ?: return

        // Lowest-token-wins: if we already hold the same or a lower token, keep ours and do not
        // adopt — the other side will do the same with our token, converging both ends on the winner.
        val currentToken = tlsTcpSessionToken
        Log.i(TAG, "[tier5][epoch] received proposal callId=$callId peerSessionId=$incomingToken peerEpoch=$incomingEpoch localSessionId=$currentToken localEpoch=$tlsTcpKeyEpoch")
        // For example, a local "c…" against an incoming "a…" adopts the incoming token, while a
        // local "a…" against "c…" keeps ours.
        if (currentToken != null && currentToken <= incomingToken) {
            return
        }
        val replacedToken = currentToken
        tlsTcpSessionToken = incomingToken
        tlsTcpSessionKey = CallMediaCrypto.keyFromBase64(incomingKeyBase64)
        tlsTcpKeyEpoch = incomingEpoch
        // Only the waiter of our replaced proposal fails; the incoming token's ack is waited for
        // below.
        if (replacedToken != null && replacedToken != incomingToken) {
            // The proposal we were waiting on lost to this lower-token offer; fail its pending ack.
            pendingTlsTcpEpochAcks[replacedToken]?.takeIf { it.isActive }?.complete(false)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Outside a guest race, drop the WebRTC engine; any running TLS/TCP engine is always
            // replaced by the adopted session.
            if (!guestCallRaceActive) {
                audioCallEngine?.close()
                audioCallEngine = null
                manualStreamTierActive = true
            }
            tlsTcpAudioEngine?.stop()
            tlsTcpAudioEngine = null

            if (!isAdded) return@launch
            val remoteId = remoteUserId ?: return@launch
            // Our own ack for the adopted token goes out here, and the peer's ack completes the
            // wait.
            if (!confirmTlsTcpEpochWithPeer(remoteId, incomingToken, incomingEpoch)) {
                Log.w(TAG, "[tier5][epoch] peer did not confirm (adopted-proposal path) callId=$callId sessionId=$incomingToken epoch=$incomingEpoch")
                return@launch
            }
            // Checked after the ack wait, because another transport can win the race while it
            // lasts.
            if (guestCallRaceActive && guestCallRaceWinner != null) {
                Log.i(TAG, "[guest-race] $guestCallRaceWinner already won callId=$callId - not starting TIER5")
                return@launch
            }
            val sessionKey = CallMediaCrypto.keyFromBase64(incomingKeyBase64)
            if (startTlsTcpAudioEngine(incomingToken, sessionKey, incomingEpoch)) {
                reportProtocolLabelShared("TIER5 • TLS/TCP")
                if (guestCallRaceActive) {
                    if (guestCallRaceWinner == null) {
                        guestCallRaceWinner = "tls_tcp"
                        Log.i(TAG, "[guest-race] TIER5 connected first callId=$callId - stopping WebRTC/HTTP Polling attempts")
                        audioCallEngine?.close()
                        audioCallEngine = null
                        httpPollingAudioEngine?.stop()
                        httpPollingAudioEngine = null
                    } else {
                        tlsTcpAudioEngine?.stop()
                        tlsTcpAudioEngine = null
                    }
                }
            }
        }
    }


    /**
     * Reads the call every 8 s as a fallback to realtime events and applies it while the fragment
     * is attached. Errors and failed responses are ignored and the loop goes on. The check after
     * the delay skips a read right after the terminal state.
     */
    private fun startCallStatusPollFallback() {
        if (callStatusPollJob?.isActive == true) return
        callStatusPollJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive && !terminalStateReached) {
                delay(8000L)
                if (!isActive || terminalStateReached) break
                try {
                    val response = api.getCall(callId)
                    if (response.isSuccessful) {
                        response.body()?.let { call ->
                            if (isAdded && !terminalStateReached) applyCallState(call)
                        }
                    }
                } catch (e: Exception) { }
            }
        }
    }

    private fun stopCallStatusPollFallback() {
        callStatusPollJob?.cancel()
        callStatusPollJob = null
    }

    /**
     * Removes any earlier listener first, so events are never delivered twice. "call-updated"
     * payloads for this call go to updateRealtimeCallState. "signal" payloads for this call from
     * anyone but the current user go to processRealtimeSignal. Both run on Main, and payloads that
     * fail to parse are dropped.
     */
    private fun startRealtimeCallEvents() {
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        val fragment = this
        val listener = ConnectionTransportManager.ControlEventListener { eventName, data ->
            when (eventName) {
                "call-updated" -> {
                    val call = runCatching { gson.fromJson(data, CallSession::class.java) }.getOrNull()
                    if (call != null && call.id == fragment.callId) {
                        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            fragment.updateRealtimeCallState(call)
                        }
                    }
                }
                "signal" -> {
                    val signal = runCatching { gson.fromJson(data, SignalMessage::class.java) }.getOrNull()
                    if (signal != null && signal.callId == fragment.callId && signal.senderId != fragment.currentUserId) {
                        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            fragment.processRealtimeSignal(signal)
                        }
                    }
                }
            }
        }
        controlListener = listener
        ConnectionTransportManager.addControlListener(listener)

        // Track server connection state changes.
        serverStateListener?.let { ConnectionTransportManager.removeControlStateListener(it) }
        // Reports the control connection state to the server lamp on Main.
        val stateListener: (Boolean) -> Unit = { connected ->
            fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                fragment.updateServerLamp(connected)
            }
        }
        serverStateListener = stateListener
        ConnectionTransportManager.addControlStateListener(stateListener)
    }

    /**
     * Removes both listeners so no event reaches this fragment after the call ends.
     */
    private fun stopRealtimeCallEvents() {
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = null
        serverStateListener?.let { ConnectionTransportManager.removeControlStateListener(it) }
        serverStateListener = null
    }

    /**
     * Applies a server call snapshot. It records the source and peer, stops the ringing on accept,
     * sets up or pre-warms the engine by status, and redraws the status, language tag and
     * translation controls. Then it starts the accepted session or the terminal state. Snapshots
     * after the terminal state are ignored.
     */
    fun applyCallState(call: CallSession) {
        if (terminalStateReached) return

        // Captura o callSource sinalizado pelo backend.
        callSource = call.callSource
        // Descobre o outro participante desta chamada
        val currentUserId = currentUserId
        if (currentUserId != null) {
            // The peer is whichever side is not the current user; if neither id matches, the old
            // peerId is kept.
            peerId = if (call.callerId == currentUserId) call.calleeId
            else if (call.calleeId == currentUserId) call.callerId else peerId
        }
        // Stops vibration on accept; on incoming calls, MainActivity's ring for this call is
        // silenced too.
        if (call.status == "accepted") {
            CallVibrator.stopAll(requireContext())
            // Silence the incoming ring
            if (isIncoming) (activity as? MainActivity)?.silenceIncomingCall(callId)
        }
        if (call.status == "accepted") {
            setupAudioEngine()
        } else if (call.status == "calling" || call.status == "ringing") {
            // Pre-warm only after the call has reached the server.
            if (isIncoming) preWarmIncomingCall() else preWarmOutgoingCall()
        }
        // Connected flag always tracks call.status.
        serverConnected = call.status == "accepted"
        // serverConnected is set before rendering, so in fast mode an accepted call shows
        // "Connected" and hides the status text right away.
        renderState(isIncoming, call.status, call.autoDeclinedReason)
        renderPeerLanguageTag(call)
        // Once the call is accepted, the reconnect indicator is no longer
        // meaningful — clear it so it can't linger behind the connected state.
        if (serverConnected) {
            binding.translationTimerText.text?.let { txt ->
                if (txt.toString() == "No server connection") {
                    binding.translationTimerText.text = ""
                    binding.translationTimerText.visibility = View.GONE
                }
            }
        }
        // Fast buttons follow serverConnected, so they are repainted with each snapshot.
        if (fastOn) {
            paintFastButtons()
        }
        renderTranslationControls(call)
        syncTranslationAudioState(call)

        when (call.status) {
            "accepted" -> {
                // The engine was already set up above. Here the one-time session setup runs, the
                // pre-accept hold is released and, for the caller, the offer is sent once.
                startAcceptedAudioSession(!isIncoming)
            }
            "timeout", "ended", "cancelled", "declined" -> renderTerminalState(call.status, call.autoDeclinedReason)
            else -> {}
        }
    }

    /**
     * Works like startHttpPollingAudioEngine: a same-token start joins the one in flight, the old
     * engine stops, voice call mode and speaker routing are applied, and the listener's result is
     * waited for up to 120 s.
     */
    private suspend fun startTlsTcpAudioEngine(sessionToken: String, key: ByteArray, keyEpoch: Int): Boolean {
        val inFlight = tlsTcpStartInFlight
        if (inFlight != null && inFlight.first == sessionToken) {
            // Another caller is already starting the engine for this session.
            // Wait for its result instead of tearing it down and racing.
            return withTimeoutOrNull(120000L) { inFlight.second.await() } ?: false
        }
        tlsTcpAudioEngine?.stop()

        // The engine's sessionToken argument is this auth token; the epoch's session token only
        // keys the in-flight marker.
        val token = sessionManager.getAuthToken() ?: return false
        val deferred = CompletableDeferred<Boolean>()
        tlsTcpStartInFlight = sessionToken to deferred
        // Resolve the relay endpoint
        val relayBase = resolveRelayBaseUrl()
        val engine = TlsTcpAudioEngine(
            relayHost = relayBase,
            sessionToken = token,
            callId = callId,
            audioKey = key,
            keyEpoch = keyEpoch,
            listener = TlsTcpAudioListener(this, deferred)
        )
        tlsTcpAudioEngine = engine

        // Ensure MODE_IN_COMMUNICATION is active.
        val am = requireContext().getSystemService(android.media.AudioManager::class.java)
        if (am != null && am.mode != android.media.AudioManager.MODE_IN_COMMUNICATION) {
            am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
        }
        applySpeakerState()

        engine.start()
        // Points the translation mic at this engine's PCM tap when translation runs.
        reconcileTranslationMicSource()

        val connected = withTimeoutOrNull(120000L) { deferred.await() } ?: false
        if (tlsTcpStartInFlight?.first == sessionToken) {
            tlsTcpStartInFlight = null
        }
        return connected
    }









    /**
     * One read of all stored signals when the screen opens. Signals from other users go to
     * handleSignal, whose id set drops any that realtime delivery already handled.
     */
    private fun fetchSignalBacklogOnce() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val signalsResponse = api.getSignals(callId)
                if (signalsResponse.isSuccessful) {
                    signalsResponse.body()?.forEach { msg ->
                        if (msg.senderId != currentUserId) {
                            handleSignal(msg)
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Polls the signal backlog every 2s for up to 45s, until media has connected
     * (unless a protocol switch is still in progress) or the call has ended.
     */
    private fun startSignalBacklogRefetch() {
        signalBacklogRefetchJob?.cancel()
        signalBacklogRefetchJob = viewLifecycleOwner.lifecycleScope.launch {
            val startedAt = System.currentTimeMillis()
            // A 2 s delay inside a 45 s window gives about 22 reads at most.
            while (isActive && System.currentTimeMillis() - startedAt < 45000L) {
                delay(2000L)
                if (!isAdded || terminalStateReached) return@launch
                if (mediaEverConnected && !protocolSwitchInProgress) return@launch
                try {
                    // Signals already handled are dropped by handleSignal's id set, so each read
                    // can safely return the full backlog.
                    val signalsResponse = api.getSignals(callId)
                    if (signalsResponse.isSuccessful) {
                        (signalsResponse.body() ?: emptyList()).forEach { msg ->
                            if (msg.senderId != currentUserId) {
                                handleSignal(msg)
                            }
                        }
                    }
                } catch (e: Exception) {}
            }
            Log.i("CallScreenFragment", "[signal-refetch] window closed callId=$callId mediaEverConnected=$mediaEverConnected")
        }
    }

    private fun stopSignalBacklogRefetch() {
        signalBacklogRefetchJob?.cancel()
        signalBacklogRefetchJob = null
    }





    /**
     * Resolves the relay base URL for this call from the server.
     * Cached once resolved; falls back to own base URL when none is given or on error.
     */
    private suspend fun resolveRelayBaseUrl(): String {
        relayBaseUrlCache?.let { return it }
        val ownBase = RetrofitClient.baseUrl()
        val base = try {
            val response = api.getCallRelay(callId)
            val relayUrl = response.body()?.relayBaseUrl
            // A missing or blank relay URL means the own base URL.
            if (relayUrl.isNullOrBlank()) ownBase else relayUrl
        } catch (e: Exception) {
            Log.w("CallScreenFragment", "[relay] could not resolve relay server for callId=$callId (${e.javaClass.simpleName}) - using own base URL")
            ownBase
        }
        // The fallback is cached too, so a failed lookup is not tried again for this fragment.
        relayBaseUrlCache = base
        if (base != ownBase) {
            Log.i("CallScreenFragment", "[relay] callId=$callId media relay pinned to $base (own=$ownBase)")
        }
        return base
    }

    /** Exclusive-engine invariant: tear down everything except [keep]. */
    private fun releaseMediaTransportsExcept(keep: ActiveMediaTransport) {
        // In a guest race nothing is released, so the competing engines keep running until one
        // wins.
        if (guestCallRaceActive) return

        if (keep != ActiveMediaTransport.WEBRTC) {
            audioCallEngine?.close()
            audioCallEngine = null
        }
        if (keep != ActiveMediaTransport.HTTP_POLLING) {
            httpPollingAudioEngine?.stop()
            httpPollingAudioEngine = null
            // Clearing the in-flight marker lets the next start build a fresh engine instead of
            // waiting on the stopped one.
            httpPollingStartInFlight = null
        }
        if (keep != ActiveMediaTransport.TLS_TCP) {
            tlsTcpAudioEngine?.stop()
            tlsTcpAudioEngine = null
            tlsTcpStartInFlight = null
        }
        if (keep != ActiveMediaTransport.TOR) {
            torAudioEngine?.stop()
            torAudioEngine = null
        }
    }

    /**
     * Rebuilds a WebRTC engine when a manual tier change needs it again after
     * another engine was torn down. Returns the currently-active engine if one
     * already exists, or null once the fragment is detached or the call has ended.
     */
    internal fun ensureWebRtcEngineForSwitch(): AudioCallEngine? {
        audioCallEngine?.let { return it }
        if (!isAdded || terminalStateReached) return null
        // Stops the non-WebRTC engines before the rebuild.
        releaseMediaTransportsExcept(ActiveMediaTransport.WEBRTC)

        val appContext = requireContext().applicationContext
        val rustTransport: MediaTransport = WebRtcTransport(IceServerRepository.servers)
        val engine = AudioCallEngine(appContext, rustTransport)
        // If WebRTC's native side cannot start, no engine is stored and null is returned.
        if (runCatching { engine.initialize() }.isFailure) return null
        engine.setIceCandidateCallback { candidate, sdpMid, sdpMLineIndex ->
            val remote = remoteUserId ?: return@setIceCandidateCallback
            viewLifecycleOwner.lifecycleScope.launch {
                relayIceCandidate(remote, candidate, sdpMid, sdpMLineIndex)
            }
        }
        // Same connection reporting as in setupAudioEngine; it marks media as connected and tells
        // the coordinator.
        engine.setConnectionStateCallback { connected ->
            if (connected) mediaEverConnected = true
            ConnectionTransportManager.onMediaConnectionStateChanged(callId, connected)
        }
        audioCallEngine = engine
        // Unlike setupAudioEngine, audio starts at once here, and this method neither binds to the
        // coordinator nor creates an offer.
        engine.startAudio()
        applySpeakerState()
        reconcileTranslationMicSource()
        // Signals parked while no engine existed are replayed through handleSignal, which dedupes
        // them by id.
        val buffered = synchronized(pendingPreEngineSignals) {
            val snapshot = pendingPreEngineSignals.toList()
            pendingPreEngineSignals.clear()
            snapshot
        }
        if (buffered.isNotEmpty()) {
            Log.i("CallScreenFragment", "[manual-switch] replaying ${buffered.size} signal(s) buffered while the engine was being rebuilt callId=$callId")
            viewLifecycleOwner.lifecycleScope.launch {
                buffered.forEach { handleSignal(it) }
            }
        }
        Log.i("CallScreenFragment", "[manual-switch] rebuilt WebRTC engine for an ICE-tier switch callId=$callId")
        return engine
    }

    /**
     * Triple-tap on the protocol badge starts a manual protocol switch.
     * Each tap must land within one second of the previous one.
     */
    private fun onProtocolBadgeTapped() {
        // For example, taps at 0, 600 and 1100 ms count 1, 2 and 3 and trigger the switch. A gap
        // of 1 s or more restarts the count at 1.
        val now = System.currentTimeMillis()
        protocolTapCount = if (now - lastProtocolTapAtMs < 1000L) protocolTapCount + 1 else 1
        lastProtocolTapAtMs = now
        if (protocolTapCount < 3) return
        // The count resets after a trigger, so a fourth quick tap starts a new count.
        protocolTapCount = 0
        if (protocolSwitchInProgress) {
            Log.i("CallScreenFragment", "[manual-switch] tap ignored - a switch to ${manualTier?.name} is still in progress callId=$callId")
            if (isAdded) Toast.makeText(requireContext(), "Переключение уже идёт, подождите", Toast.LENGTH_SHORT).show()
            return
        }
        initiateProtocolSwitch()
    }






    /** Следующий доступный тир в цепочке T0→T1→T5→T3 для ручной смены */
    private fun nextManualTier(): MediaTierId {
        // The manual cycle has four tiers; TIER4_TOR is not among them.
        val tierOrder = listOf(
            MediaTierId.TIER0_DIRECT,
            MediaTierId.TIER1_METERED,
            MediaTierId.TIER5_TLS_TCP,
            MediaTierId.TIER3_HTTP_POLLING,
        )
        // With no manual switch yet, the current tier is inferred from the protocol label.
        // The label shows "Tier 2" for metered TURN and "Tier 3" for the own TURN server.
        val label = binding.callProtocolText.text?.toString().orEmpty()
        // For example, a badge showing "Tier 2" counts as TIER1_METERED, so the next candidate is
        // TIER5_TLS_TCP.
        val current = manualTier ?: if (label.contains("TURN", ignoreCase = true) || label in setOf("Tier 2", "Tier 3")) {
            MediaTierId.TIER1_METERED
        } else {
            MediaTierId.TIER0_DIRECT
        }
        // A current tier that is not in the list, such as Tor, gives -1, which is raised to 0; the
        // first candidate is then TIER1_METERED.
        var idx = tierOrder.indexOf(current).coerceAtLeast(0)
        // Tries each following tier once, wrapping around. With TIER1_METERED current and TLS/TCP
        // unavailable, the result is TIER3_HTTP_POLLING. If none is available, the result is
        // TIER0_DIRECT.
        repeat(tierOrder.size) {
            idx = (idx + 1) % tierOrder.size
            val candidate = tierOrder[idx]
            if (ConnectionTransportManager.isMediaTierAvailable(candidate)) return candidate
        }
        return MediaTierId.TIER0_DIRECT
    }

    /** Ручная смена протокола: следующий тир по кругу T0→T1→T5→T3→… */
    private fun initiateProtocolSwitch() {
        if (protocolSwitchInProgress) {
            return
        }
        val tier = nextManualTier()
        val remoteUserId = remoteUserId
        // Without a peer id the peer cannot be told, so nothing switches.
        if (remoteUserId == null) {
            Log.w("CallScreenFragment", "[manual-switch] cannot switch to ${tier.name} - no remote user id for callId=$callId")
            if (isAdded) {
                Toast.makeText(requireContext(), "Не удалось определить собеседника", Toast.LENGTH_SHORT).show()
            }
            return
        }

        Log.i("CallScreenFragment", "[manual-switch] initiating ${manualTier?.name ?: "TIER0_DIRECT"} -> ${tier.name} callId=$callId peer=$remoteUserId")
        // The peer is told the target tier in SWITCH_PROTOCOL, and the local switch starts at once
        // as offerer, without waiting for the send.
        viewLifecycleOwner.lifecycleScope.launch {
            sendSignal(
                "SWITCH_PROTOCOL",
                remoteUserId,
                SignalPayload(type = tier.name),
            )
        }
        performProtocolSwitch(tier, asOfferer = true)
    }

    /**
     * Entry point for both the local and the peer-requested switch. The flags are set
     * synchronously, so engine setup and further switches back off at once. mediaEverConnected is
     * cleared so the refetch loop keeps running through the switch. performProtocolSwitchCoroutine
     * does the rest.
     */
    fun performProtocolSwitch(tier: MediaTierId, asOfferer: Boolean) {
        if (protocolSwitchInProgress) {
            return
        }
        protocolSwitchInProgress = true
        manualTier = tier
        // Only the three non-ICE tiers count as manual stream tiers; the ICE tiers stay on WebRTC.
        manualStreamTierActive = tier == MediaTierId.TIER3_HTTP_POLLING || tier == MediaTierId.TIER4_TOR || tier == MediaTierId.TIER5_TLS_TCP

        showProtocolSwitchLoader(true)
        mediaEverConnected = false
        startSignalBacklogRefetch()

        viewLifecycleOwner.lifecycleScope.launch {
            performProtocolSwitchCoroutine(tier, asOfferer)
        }
    }

    /**
     * Shows or hides the loader over the protocol badge; a no-op without a view.
     */
    fun showProtocolSwitchLoader(show: Boolean) {
        if (_binding == null) return
        binding.callProtocolSwitchLoader.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Signals come from realtime events and from backlog reads, so the same id can arrive more
     * than once. The id set, guarded by the mutex, drops repeats.
     */
    suspend fun handleSignal(signal: SignalMessage) {
        // Повторно доставленные сигналы отбрасываются; хранятся последние 2000 id
        signalMutex.withLock {
            if (processedSignalIds.contains(signal.id)) return
            processedSignalIds.add(signal.id)
            if (processedSignalIds.size > 2000) {
                processedSignalIds.remove(processedSignalIds.first())
            }
        }
        // Type names are matched in upper case, so "offer" and "OFFER" are handled alike.
        when (signal.type.uppercase()) {
            "SWITCH_PROTOCOL" -> {
                val tierName = signal.payload?.type
                // An unknown tier name is ignored.
                val tier = tierName?.let { runCatching { MediaTierId.valueOf(it) }.getOrNull() }
                if (tier != null) {
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        switchToTier(tier)
                    }
                }
                return
            }
            "TIER5_MEDIA_READY" -> { handleTlsTcpMediaReady(signal); return }
            "TIER5_MEDIA_ACK" -> { handleTlsTcpMediaAck(signal); return }
            "TOR_MEDIA_READY" -> { handleTorMediaReady(signal); return }
            "TOR_MEDIA_ACK" -> { handleTorMediaAck(signal); return }
            "HTTP_POLLING_MEDIA_READY" -> { handleHttpPollingMediaReady(signal); return }
            "HTTP_POLLING_MEDIA_ACK" -> { handleHttpPollingMediaAck(signal); return }
        }
        // Offer, answer and ICE signals need the WebRTC engine.
        val engine = audioCallEngine
        if (engine == null) {
            // Движка ещё нет: сигнал откладывается, а его id снимается, чтобы позже его можно было обработать
            signalMutex.withLock { processedSignalIds.remove(signal.id) }
            synchronized(pendingPreEngineSignals) {
                // The id check keeps a single copy when the same signal arrives again before the
                // replay.
                if (pendingPreEngineSignals.none { it.id == signal.id }) {
                    pendingPreEngineSignals.add(signal)
                }
            }
            return
        }
        when (signal.type.uppercase()) {
            "OFFER" -> {
                // The answer goes to the known peer, or to the sender when no peer is known yet.
                val peerId = remoteUserId ?: signal.senderId
                val sdp = signal.payload?.sdp ?: return
                engine.handleOffer(sdp)
                // The answer is created right after the remote offer is applied; a failure shows
                // the answer error.
                engine.createAnswer(
                    { answerSdp ->
                        viewLifecycleOwner.lifecycleScope.launch {
                            sendAnswerSignal(peerId, answerSdp)
                        }
                    },
                    {
                        viewLifecycleOwner.lifecycleScope.launch {
                            showAnswerError(it)
                        }
                    },
                )
            }
            "ANSWER" -> {
                val sdp = signal.payload?.sdp ?: return
                engine.handleAnswer(sdp)
            }
            "ICE_CANDIDATE" -> {
                val payload = signal.payload ?: return
                val candidate = payload.candidate ?: return
                // Only ICE candidates go through the pre-accept hold, so they wait until Accept on
                // an incoming pre-warm.
                runOrHold { engine.addIceCandidate(candidate, payload.sdpMid, payload.sdpMLineIndex) }
            }
        }
    }








    /**
     * Handles a peer's Tor proposal with the lower-token-wins rule. When it wins, the token, key
     * and epoch are adopted and our pending waiter fails, so a running local performTorSwitch
     * confirms again with the new values. The engine here is restarted only when a Tor engine is
     * already running.
     */
    private fun handleTorMediaReady(message: SignalMessage) {
        val payload = message.payload ?: return
        val peerSessionId = payload.torSessionToken ?: return
        val peerKeyB64 = payload.torSessionKeyBase64 ?: return
        val peerEpoch = payload.keyEpoch ?: return
        Log.i(
            "CallScreenFragment",
            "[epoch] received proposal callId=$callId peerSessionId=$peerSessionId " +
                "peerEpoch=$peerEpoch localSessionId=${torSessionToken} localEpoch=${torKeyEpoch}",
        )
        val localSessionId = torSessionToken
        // The proposal with the lower session id wins; the peer's is adopted only if it sorts first.
        if (localSessionId != null && localSessionId <= peerSessionId) return
        val previousSessionId = localSessionId
        torSessionToken = peerSessionId
        torSessionKey = CallMediaCrypto.keyFromBase64(peerKeyB64)
        torKeyEpoch = peerEpoch
        if (previousSessionId != null && previousSessionId != peerSessionId) {
            pendingEpochAcks[previousSessionId]?.let { ack ->
                if (ack.isActive) ack.complete(false)
            }
        }
        Log.i(
            "CallScreenFragment",
            "[epoch] adopting peer proposal callId=$callId sessionId=$peerSessionId epoch=$peerEpoch " +
                "fingerprint=${CallMediaCrypto.fingerprint(torSessionKey!!)}",
        )

        // Without a running Tor engine the adoption ends here.
        if (torAudioEngine == null) return

        viewLifecycleOwner.lifecycleScope.launch {
            audioCallEngine?.close()
            audioCallEngine = null
            manualStreamTierActive = true

            // The running Tor engine is stopped before the new session is confirmed.
            torAudioEngine?.stop()
            torAudioEngine = null

            val torReady = kotlinx.coroutines.withTimeoutOrNull(
                com.dravelix.app.transport.ConnectionTransportManager.torBootstrapTimeoutMs() + 10_000L,
            ) {
                ensureTorReady()
            } == true

            // A Tor restart that is not ready in time, or a fragment that is no longer attached,
            // leaves media stopped.
            if (!torReady || !isAdded) return@launch
            val peerUid = remoteUserId ?: return@launch

            val confirmed = confirmEpochWithPeer(peerUid, peerSessionId, peerEpoch)
            if (!confirmed) {
                Log.w(
                    "CallScreenFragment",
                    "[epoch] peer did not confirm (adopted-proposal path) callId=$callId " +
                        "sessionId=$peerSessionId epoch=$peerEpoch",
                )
                return@launch
            }

            val key = CallMediaCrypto.keyFromBase64(peerKeyB64)
            val started = startTorAudioEngine(
                sessionToken = peerSessionId,
                key = key,
                keyEpoch = peerEpoch,
            )
            if (started) {
                // The label names the pluggable transport in use; any other name shows "TOR".
                val activeTransport = com.dravelix.app.domain.tor.TorController.activeTransportName()
                val label = when (activeTransport) {
                    "SNOWFLAKE" -> "TOR • SNOWFLAKE"
                    "LYREBIRD_OBFS4" -> "TOR • OBFS4"
                    "LYREBIRD_WEBTUNNEL" -> "TOR • WEBTUNNEL"
                    else -> "TOR"
                }
                reportProtocolLabelShared(label)
            }
        }
    }



    /**
     * The calling modal shows the peer's language: the caller's on incoming calls, the callee's on
     * outgoing ones. The in-call row shows the user's own language for this call, which
     * openCallLanguageChange can change. An unknown code hides its row.
     */
    internal fun renderPeerLanguageTag(call: CallSession) {
        val callingCode = if (isIncoming) call.callerLanguage else call.calleeLanguage
        val callingLang = LanguageRepository.get(callingCode)
        if (callingLang == null) {
            binding.callCallingModalLanguageRow.visibility = View.GONE
        } else {
            binding.callCallingModalLanguageRow.visibility = View.VISIBLE
            binding.callCallingModalLanguageName.text = callingLang.name
            callingLang.iconUrl?.takeIf { it.isNotBlank() }?.let { url ->
                loadCircularFlag(binding.callCallingModalLanguageFlag, url)
            }
        }

        val speakInCode = if (isIncoming) call.calleeLanguage else call.callerLanguage
        val speakInLang = LanguageRepository.get(speakInCode)
        // Kept for openCallLanguageChange, which marks this code as selected.
        speakInLanguage = speakInLang
        peerLanguageForCallingModal = callingLang
        if (speakInLang == null) {
            binding.callPeerLanguageRow.visibility = View.GONE
            updateLanguageTags()
            return
        }
        binding.callPeerLanguageRow.visibility = View.VISIBLE
        binding.callPeerLanguageName.text = speakInLang.name
        speakInLang.iconUrl?.takeIf { it.isNotBlank() }?.let { url ->
            loadCircularFlag(binding.callPeerLanguageFlag, url)
        }
        updateLanguageTags()
    }

    /**
     * Picking the language that is already set does nothing.
     */
    private fun openCallLanguageChange() {
        if (_binding == null) return
        val currentCode = speakInLanguage?.code
        LanguagePickerDialog.show(
            context = requireContext(),
            scope = viewLifecycleOwner.lifecycleScope,
            api = api,
            onPicked = { lang ->
                if (lang.code != currentCode) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        changeCallLanguage(lang)
                    }
                }
            },
            title = "Your language in this call",
            message = "What is translated for you will be in this language, and you are understood as speaking it.",
            selectedCode = currentCode,
        )
    }

    /**
     * Both language rows appear only once either side has translation on. The caption comes from
     * SpeakInPhrases and is sized between 7 and 11 sp.
     */
    private fun updateLanguageTags() {
        if (_binding == null) return
        val translationPrimed = translationMode > 0 || peerTranslationMode > 0
        val peer = speakInLanguage
        binding.callSpeakInBlock.visibility =
            if (translationPrimed && peer != null) View.VISIBLE else View.GONE
        if (translationPrimed && peer != null) {
            binding.callSpeakInCaption.text = SpeakInPhrases.forLanguage(peer.code2)
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                binding.callSpeakInCaption,
                /* autoSizeMinTextSize = */ 7,
                /* autoSizeMaxTextSize = */ 11,
                /* autoSizeStepGranularity = */ 1,
                android.util.TypedValue.COMPLEX_UNIT_SP,
            )
        }
        // This overrides the modal row visibility set by renderPeerLanguageTag whenever
        // translation is off on both sides.
        binding.callCallingModalLanguageRow.visibility =
            if (translationPrimed && peerLanguageForCallingModal != null) View.VISIBLE else View.GONE
    }

    /**
     * Draws the flag in a view-scoped coroutine, so a load still running when the view goes is
     * cancelled.
     */
    private fun loadCircularFlag(imageView: ImageView, absoluteUrl: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            drawCircularFlag(imageView, absoluteUrl)
        }
    }

    /**
     * Translation controls appear only for an accepted call whose two languages are set and
     * differ. For example "en" and "de" show them, while "en" on both sides hides them and stops
     * the translation timer.
     */
    internal fun renderTranslationControls(call: CallSession) {
        val isAccepted = call.status == "accepted"
        val callerLang = call.callerLanguage
        val calleeLang = call.calleeLanguage
        val bothSidesKnown =
            !callerLang.isNullOrBlank() && !calleeLang.isNullOrBlank() && callerLang != calleeLang
        val show = isAccepted && bothSidesKnown
        if (show) {
            // "Other" is the peer's language and "mine" the user's, taken by call direction.
            val other = if (isIncoming) call.callerLanguage else call.calleeLanguage
            val mine = if (isIncoming) call.calleeLanguage else call.callerLanguage
            translationOtherLanguage = other
            translationMyLanguage = mine

            binding.translationRow.visibility = View.VISIBLE
            translationUiAvailable = true
            applyTranslationButtonsVisibility()

            // Per-side modes are used only when either side reports one; otherwise fall back to the call flag.
            val telemetryAvailable = call.callerTranslationMode > 0 || call.calleeTranslationMode > 0
            peerTranslationMode = if (telemetryAvailable) {
                if (isIncoming) call.callerTranslationMode else call.calleeTranslationMode
            } else 0
            translationMode = if (telemetryAvailable) {
                if (isIncoming) call.calleeTranslationMode else call.callerTranslationMode
            } else {
                // Without per-side telemetry, the call's on flag counts as mode 2.
                if (call.translationEnabled) 2 else 0
            }
            translationOn = translationMode > 0
            updateTranslationVolumeUi()
            syncTranslationButtonState()
            refreshTranslationBalance()
            ensureTranslationTimerTicking()
            // Translation time counts while the user has a mode on or the peer runs mode 2.
            setTranslationTimerActive(translationMode > 0 || peerTranslationMode == 2)
        } else {
            binding.translationRow.visibility = View.GONE
            translationUiAvailable = false
            applyTranslationButtonsVisibility()
            stopTranslationTimer()
        }
    }

    /**
     * At most one profile read every 20 s. The buttons are repainted only when the low state
     * changes; for example 199 cents is low and 200 is not. A failed read leaves the state as it
     * was.
     */
    private fun refreshTranslationBalance() {
        val now = System.currentTimeMillis()
        if ((now - translationBalanceCheckedAtMs) < 20_000L) return
        translationBalanceCheckedAtMs = now
        viewLifecycleOwner.lifecycleScope.launch {
            val response = runCatching { api.getProfile() }.getOrNull()
            val balanceCents = response?.takeIf { it.isSuccessful }?.body()?.balanceCents
                ?: return@launch
            if (_binding == null) return@launch
            val nowLow = balanceCents < 200L
            if (nowLow != translationBalanceLow) {
                translationBalanceLow = nowLow
                syncTranslationButtonState()
            }
        }
    }














    /**
     * Turning translation on from off first checks that the profile has a language, asking for one
     * if not. Then it checks the 200-cent balance, and only then sets the mode. Switching between
     * modes, or off, goes straight through.
     */
    private fun requestTranslationMode(mode: Int) {
        if (mode > 0 && translationMode == 0) {
            // Before turning translation on, make sure a target language is set. If the user has not
            // picked one yet, prompt for it here.
            viewLifecycleOwner.lifecycleScope.launch {
                val hasLang = try {
                    val r = api.getProfile()
                    if (r.isSuccessful) !r.body()?.languageCode.isNullOrBlank() else false
                } catch (_: Throwable) {
                    // A failed profile read counts as no language, which opens the picker.
                    false
                }
                val proceed: () -> Unit = {
                    BalanceGate.checkMinimum(requireContext(), viewLifecycleOwner.lifecycleScope, api, 200L, "Translation needs a balance of at least $2.") {
                        setTranslationMode(mode)
                    }
                }
                if (!isAdded) return@launch
                // A picked language is saved first; proceed then runs the balance gate. Cancelling
                // the picker only shows a toast.
                if (hasLang) proceed() else LanguagePickerDialog.show(requireContext(), viewLifecycleOwner.lifecycleScope, api, onPicked = { lang -> viewLifecycleOwner.lifecycleScope.launch { saveTranslationLanguage(lang, proceed) } }, onCancel = { if (isAdded) Toast.makeText(requireContext(), "Choose a language to start translation", Toast.LENGTH_SHORT).show() })
            }
            return
        }
        setTranslationMode(mode)
    }

    /**
     * Optimistic: the mode, volumes and buttons change at once. The server reply then redraws from
     * its own state, and a failure or exception restores previousMode.
     */
    private fun setTranslationMode(mode: Int) {
        val previousMode = translationMode
        translationMode = mode
        translationOn = mode > 0
        if (mode > 0) {
            applyTranslationDefaultVolumes()
        } else {
            updateTranslationVolumeUi()
        }
        syncTranslationButtonState()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = api.setTranslationEnabled(callId, TranslationToggleRequest(mode = mode))
                if (resp.isSuccessful) {
                    resp.body()?.let {
                        renderTranslationControls(it)
                        syncTranslationAudioState(it)
                    }
                } else {
                    if (isAdded) {
                        revertTranslationMode(previousMode)
                        Toast.makeText(requireContext(), "Could not update translation", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (isAdded) {
                    revertTranslationMode(previousMode)
                    Toast.makeText(requireContext(), "Translation toggle error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Undoes the optimistic change with the same volume and button steps, in reverse.
     */
    private fun revertTranslationMode(previousMode: Int) {
        translationMode = previousMode
        translationOn = previousMode > 0
        if (previousMode > 0) {
            applyTranslationDefaultVolumes()
        } else {
            updateTranslationVolumeUi()
        }
        syncTranslationButtonState()
    }

    /**
     * Acts only when the server's accepted-and-translating state differs from
     * translationAudioActive. On Tor, by running engine or forced binding, translation is refused
     * instead of started.
     */
    fun syncTranslationAudioState(call: CallSession) {
        val shouldRun = call.status == "accepted" && call.translationEnabled
        if (shouldRun == translationAudioActive) return
        if (shouldRun) {
            if (torAudioEngine != null || torOnlyCallBound) {
                rejectTranslationOnTor()
                return
            }
            translationAudioActive = true
            Log.d("TranslationAudio", "Starting translation for call $callId (original voice keeps playing)")
            startTranslationAudio()
        } else {
            translationAudioActive = false
            Log.d("TranslationAudio", "Stopping translation for call $callId")
            stopTranslationAudio()
        }
        // Runs on both start and stop, clearing any withheld WebRTC unmute.
        applyOutgoingOriginalMute()
    }

    /**
     * Resets both modes locally, shows why, and tells the server translation is off; the server
     * call is best effort.
     */
    private fun rejectTranslationOnTor() {
        translationOn = false
        translationMode = 0
        peerTranslationMode = 0
        updateTranslationVolumeUi()
        syncTranslationButtonState()
        Toast.makeText(requireContext(), "Translation is not available over Tor", Toast.LENGTH_SHORT).show()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                api.setTranslationEnabled(callId, com.dravelix.app.network.TranslationToggleRequest(false))
            } catch (_: Exception) {}
        }
    }

    /**
     * The WebRTC engine always gets originalBaseGain as its remote volume. The HTTP Polling and
     * TLS/TCP engines get it as playback gain only while translation audio runs.
     */
    fun applyOriginalGain() {
        val gain = if (translationAudioActive && originalDucked) {
            (originalBaseGain * 1.0)
        } else {
            originalBaseGain
        }
        audioCallEngine?.setRemoteVolume(gain)
        if (translationAudioActive) {
            httpPollingAudioEngine?.setPlaybackGain(gain)
            tlsTcpAudioEngine?.setPlaybackGain(gain)
        }
    }

    /**
     * Picks where translation gets its mic audio. When any WebRTC, HTTP Polling or TLS/TCP engine
     * exists, the translation engine runs with useExternalMic and is fed by a PCM tap or the
     * WebRTC mic tap. When that choice changes, the translation engine is restarted.
     */
    private fun reconcileTranslationMicSource() {
        if (!translationAudioActive) return
        val wantExternal = translationUsesExternalMic()
        val current = translationAudioEngine
        if (current != null && current.useExternalMic != wantExternal) {
            stopTranslationAudio()
            startTranslationAudio()
            return
        }
        applyOutgoingOriginalMute()
        val pcmTapActive = httpPollingAudioEngine != null || tlsTcpAudioEngine != null
        // The PCM tap goes only to the stream engines, and only in external mode; otherwise both
        // taps are cleared.
        val pcmTap: ((ByteArray) -> Unit)? = if (wantExternal && pcmTapActive) {
            { chunk: ByteArray -> translationAudioEngine?.feedMicFrame(chunk) }
        } else {
            null
        }
        httpPollingAudioEngine?.pcmTap = (pcmTap)
        tlsTcpAudioEngine?.pcmTap = (pcmTap)
        installWebRtcMicTap()
        applyOriginalGain()
    }

    private fun translationUsesExternalMic(): Boolean =
        httpPollingAudioEngine != null || tlsTcpAudioEngine != null || audioCallEngine != null

    /**
     * WebRtcMicTap.consumer is shared, and it is set only when WebRTC is the only engine; an HTTP
     * Polling or TLS/TCP engine's PCM tap takes its place.
     */
    private fun installWebRtcMicTap() {
        val wantWebRtcTap = audioCallEngine != null && httpPollingAudioEngine == null && tlsTcpAudioEngine == null
        WebRtcMicTap.consumer =
            if (wantWebRtcTap) { pcm, frames, rate -> translationAudioEngine?.feedWebRtcSamples(pcm, frames, rate) }
            else null
    }



    /**
     * Builds the translation engine once per activation with the current settings. The mic gain
     * follows the slider, or 0 when muted, and playback follows the translation slider. Then it
     * starts the engine, wires its mic source and loads the saved transcript.
     */
    private fun startTranslationAudio() {
        if (translationAudioEngine != null) return
        val token = sessionManager.getAuthToken() ?: return
        val baseUrl = RetrofitClient.baseUrl()
        val useExternalMic = translationUsesExternalMic()
        val currentCallId = callId
        // Noise suppression and echo cancellation come from the user's audio processing settings.
        val noiseSuppression = AudioProcessingPrefs.noiseSuppression(requireContext())
        val echoCancellation = AudioProcessingPrefs.echoCancellation(requireContext())

        // Engine callbacks may arrive off the main thread; UI work is posted to the view lifecycle scope.
        val callbacks = object : TranslationAudioListener {
            override fun onTranslatedSpeechActive(active: Boolean) {
                viewLifecycleOwner.lifecycleScope.launch {
                    translationSpeechActive(active)
                }
            }

            override fun onLatencyEvent(event: String, timestampMs: Long) {
                Log.d("TranslationLatency", "$event@$timestampMs callId=$callId")
            }

            override fun onError(message: String) {
                Log.e("TranslationAudio", "Engine error for call $callId: $message")
                viewLifecycleOwner.lifecycleScope.launch {
                    translationError(message)
                }
            }

            override fun onDisconnected() {
                viewLifecycleOwner.lifecycleScope.launch {
                    handleTranslationDisconnected()
                }
            }

            override fun onAudioLevel(direction: String, level: Double) {
                viewLifecycleOwner.lifecycleScope.launch {
                    translationAudioLevel(level, direction)
                }
            }

            override fun onChatMessage(speakerId: String?, speakerName: String?, text: String) {
                viewLifecycleOwner.lifecycleScope.launch {
                    translationChatMessage(speakerId, speakerName, text)
                }
            }

            override fun onChatPartial(
                speakerId: String?,
                speakerName: String?,
                text: String
            ) {
                viewLifecycleOwner.lifecycleScope.launch {
                    translationChatPartial(speakerId, speakerName, text)
                }
            }

            override fun onSubtitle(text: String) {
                viewLifecycleOwner.lifecycleScope.launch {
                    translationSubtitleText(text)
                }
                // Subtitle text always goes to translationSubtitleText; the subtitle line is drawn
                // only while the user's subtitle setting is on.
                if (subtitlesEnabledLocally) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        translationSubtitleLine(text)
                    }
                }
            }
        }

        translationAudioEngine = TranslationAudioEngine(
            baseUrl, token, currentCallId, callbacks, useExternalMic, noiseSuppression, echoCancellation
        ).also {
            it.setMicGain(if (userMuted) 0.0 else binding.micGainSeekBar.progress / 100.0)
        }
        translationAudioEngine?.setPlaybackGain(binding.translationVolumeSeekBar.progress / 100.0)
        // When the translation volume layout is already on, the incoming slider position becomes
        // the original's base gain.
        if (translationVolumeUiActive) {
            originalBaseGain = binding.incomingVolumeSeekBar.progress / 100.0
        }
        translationAudioEngine?.start()
        reconcileTranslationMicSource()
        syncTranslationVolumeControls()
        loadTranslationFeedHistory()
    }

    /**
     * Detaches both mic taps and brings back the normal incoming volume from the slider, or full
     * WebRTC volume when the view is gone. Then it empties the meters and hides subtitles.
     */
    private fun stopTranslationAudio() {
        translationAudioEngine?.stop()
        translationAudioEngine = null
        WebRtcMicTap.consumer = null
        httpPollingAudioEngine?.pcmTap = (null)
        tlsTcpAudioEngine?.pcmTap = (null)
        originalDucked = false
        if (_binding == null) {
            audioCallEngine?.setRemoteVolume(1.0)
        } else {
            val restoredVol = binding.incomingVolumeSeekBar.progress
            applyNormalIncomingVolume(restoredVol)
        }
        if (_binding != null) {
            setLevelBarProgress(binding.micLevelBar, 0)
            setLevelBarProgress(binding.incomingLevelBar, 0)
            setLevelBarProgress(binding.translationLevelBar, 0)
            binding.subtitleText.text = ""
            binding.subtitleText.visibility = View.GONE
        }
    }

    /**
     * Tears down the translation audio after the engine disconnected, returns the call to
     * normal audio and tells the server that translation is off.
     */
    fun handleTranslationDisconnected() {
        if (!isAdded) return
        // The active check means only the first disconnect callback tears down; later ones return
        // here.
        if (!translationAudioActive) return
        translationAudioActive = false
        stopTranslationAudio()
        translationOn = false
        translationMode = 0
        peerTranslationMode = 0
        updateTranslationVolumeUi()
        syncTranslationButtonState()
        Toast.makeText(requireContext(), "Translation disconnected - back to normal audio", Toast.LENGTH_SHORT).show()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Best effort: a failure to tell the server is ignored.
                api.setTranslationEnabled(callId, TranslationToggleRequest(enabled = false))
            } catch (e: Exception) {}
        }
    }

    /**
     * Shows the peer's avatar photo, looked up in the local user store first and on the
     * server (`getUsers`) when the local store has none.
     */
    private fun loadPeerAvatarPhoto() {
        val peerId = this.peerId
        Log.d("CallScreenFragment", "loadPeerAvatarPhoto: peerId=$peerId")
        if (peerId == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()
                // The local user store is read first; the server's user list is asked only when no
                // path is stored locally.
                var avatarPath = UsersLocalStore
                    .load(ctx, sessionManager.getCurrentUserId())
                    .firstOrNull { it.id == peerId }?.avatarPath
                Log.d("CallScreenFragment", "loadPeerAvatarPhoto: local cache avatarPath=$avatarPath")
                if (avatarPath.isNullOrBlank()) {
                    avatarPath = api.getUsers().body()
                        ?.firstOrNull { it.id == peerId }?.avatarPath
                    Log.d("CallScreenFragment", "loadPeerAvatarPhoto: network fallback avatarPath=$avatarPath")
                }
                if (!isAdded || avatarPath.isNullOrBlank()) {
                    Log.d("CallScreenFragment", "loadPeerAvatarPhoto: giving up, isAdded=$isAdded avatarPath=$avatarPath")
                    return@launch
                }
                // The avatar path is relative; the base URL's trailing slash is trimmed, so a base
                // ending in "/" and a path starting with "/" join with one slash.
                val avatarUrl = RetrofitClient.baseUrl().trimEnd('/') + avatarPath
                Log.d("CallScreenFragment", "loadPeerAvatarPhoto: fetching $avatarUrl")
                val bitmap = ImageCache.load(requireContext(), avatarUrl)
                Log.d("CallScreenFragment", "loadPeerAvatarPhoto: bitmap=${bitmap != null}")
                if (!isAdded || bitmap == null) return@launch
                // The same circular drawable is shown in the in-call avatar and in the calling
                // modal.
                val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
                drawable.isCircular = true
                binding.callAvatarPhoto.setImageDrawable(drawable)
                binding.callAvatarPhoto.visibility = View.VISIBLE
                binding.callCallingModalAvatarPhoto.setImageDrawable(drawable)
                binding.callCallingModalAvatarPhoto.visibility = View.VISIBLE
            } catch (e: Exception) {
                Log.w("CallScreenFragment", "loadPeerAvatarPhoto failed", e)
            }
        }
    }








    /**
     * Missing settings count as enabled. Turning subtitles off also clears any subtitle already on
     * screen.
     */
    private fun loadSubtitlesPreference() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = api.getAiSettings()
                if (!isAdded) return@launch
                if (resp.isSuccessful) {
                    subtitlesEnabledLocally = resp.body()?.settings?.subtitlesEnabled ?: true
                    if (!subtitlesEnabledLocally && _binding != null) {
                        binding.subtitleText.text = ""
                        binding.subtitleText.visibility = View.GONE
                    }
                }
            } catch (_: Exception) { }
        }
    }

    internal fun renderState(
        isIncoming: Boolean,
        status: String,
        autoDeclinedReason: String? = null,
    ) {
        // For example "ringing" shows "Incoming call" to the callee and "Ringing..." to the
        // caller. Any unlisted status, "calling" among them, shows "Calling...".
        val statusLabel = when (status) {
            "incoming" -> "Incoming call"
            "ringing" -> if (isIncoming) "Incoming call" else "Ringing..."
            "accepted" -> if (fastOn && !serverConnected) "Connecting..." else "Connected"
            "declined" -> if (autoDeclinedReason == "busy") "Busy" else "Call declined"
            "cancelled" -> "Call cancelled"
            "ended" -> "Call ended"
            "timeout" -> "Call timed out"
            else -> "Calling..."
        }
        binding.statusText.text = statusLabel
        binding.callCallingModalStatus.text = statusLabel

        val isAccepted = status == "accepted"
        // Sticky: once a call is accepted it stays "connected", and the calling modal never
        // re-appears for it.
        val connected = isAccepted || everAccepted
        // Once set, everAccepted keeps the connected layout for later statuses and is saved across
        // recreation.
        if (isAccepted) everAccepted = true

        // Once the call is accepted, make sure the FAST-call receiver is running.
        if (isAccepted) ensureFastReceiver()

        // Caller Calling/Connecting modal is visible only during the ringing/connecting phase.
        binding.callCallingModal.visibility = if (connected) View.GONE else View.VISIBLE

        // In-call content is visible only once the call is live.
        binding.callConnectedContent.visibility = if (connected) View.VISIBLE else View.GONE
        // Visibility just changed, so the modal sizes are fitted again after layout.
        if (connected) fitModalExtras()

        // An accepted call shows the status text as a padded "connected" badge.
        if (isAccepted) {
            binding.statusText.setBackgroundResource(R.drawable.status_connected_badge)
            val horizontalPadding = (14 * resources.displayMetrics.density).toInt()
            val verticalPadding = (6 * resources.displayMetrics.density).toInt()
            binding.statusText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        } else {
            binding.statusText.background = null
            binding.statusText.setPadding(0, 0, 0, 0)
        }

        // Once connected the status text is hidden, unless a FAST call is still waiting for the server.
        binding.statusText.visibility =
            if (connected && (!fastOn || serverConnected)) View.GONE else View.VISIBLE

        // Despite the name it includes "incoming", so the callee rings on "incoming", "calling"
        // and "ringing".
        val isOutgoingRinging = status == "incoming" || status == "calling" || status == "ringing"
        val isTerminalStatus = status == "declined" || status == "cancelled" || status == "ended" || status == "timeout"

        // The Accept / Decline / Cancel action buttons stay hidden; the modal is purely informational.
        binding.acceptButton.visibility = View.GONE
        binding.declineButton.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
        binding.endButton.visibility = if (connected) View.VISIBLE else View.GONE
        binding.speakerToggleButton.visibility = if (connected) View.VISIBLE else View.GONE
        binding.audioMetersContainer.visibility = if (connected) View.VISIBLE else View.GONE
        // Fit the floor meters only once they are visible.
        if (connected) stretchAudioMeters()

        // Lock the action buttons in terminal states.
        binding.acceptButton.isEnabled = !isTerminalStatus
        binding.declineButton.isEnabled = !isTerminalStatus
        binding.cancelButton.isEnabled = !isTerminalStatus
        // In terminal states the buttons are disabled, so a late tap cannot send a second end or
        // decline.
        binding.endButton.isEnabled = !isTerminalStatus

        if (connected) {
            // Level bars are polled only while the connected layout is shown.
            startAudioLevelMonitoring()
        } else {
            stopAudioLevelMonitoring()
        }

        // Ring/ticker routines run ONLY while the call is not yet accepted. Once accepted (sticky),
        // every ringing sound is stopped and never restarted.
        if (everAccepted) {
            stopRingingSounds()
        } else if (isIncoming && isOutgoingRinging) {
            startIncomingRingtone()
        } else if (!isIncoming && status == "calling") {
            // Phase 1: outgoing — we placed the call, it hasn't rung yet (still setting up). Tick.
            startConnectingTicker()
        } else if (!isIncoming && status == "ringing") {
            // Phase 2: it's actually ringing on the other end. Play ringback; stops the moment
            // the call is accepted (the `everAccepted` branch above stops it).
            startOutgoingRingback()
        } else if (!isIncoming && status == "declined" && autoDeclinedReason == "busy") {
            // Callee auto-declined because they were already on the line. Brief busy tone.
            startBusyTone()
        } else {
            stopRingingSounds()
        }
    }

    /**
     * Stores the profile's ringtone URL and asks RingtoneCache to keep a local copy, which
     * startIncomingRingtone plays.
     */
    private fun prefetchRingtonePreference() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val profileResponse = api.getProfile()
                if (!profileResponse.isSuccessful) return@launch
                cachedRingtoneUrl = profileResponse.body()?.ringtoneUrl
                if (!isAdded) return@launch
                RingtoneCache.ensureCached(requireContext().applicationContext, cachedRingtoneUrl)
            } catch (_: Exception) {
            }
        }
    }

    private fun startIncomingRingtone() {
        // Repeated incoming renders must not restart a ringtone that is already sounding from
        // any of these sources.
        if (ringtone?.isPlaying == true) return
        if (customRingtonePlayer?.isPlaying == true) return
        if (defaultRingtonePlayer?.isPlaying == true) return

        stopRingingSounds()

        // Reset the audio mode to NORMAL before ringing so the ringtone isn't starved by a
        // leftover communication mode.
        try {
            val audio = requireContext().getSystemService(AudioManager::class.java)
            if (audio != null && audio.mode != AudioManager.MODE_NORMAL) {
                audio.mode = AudioManager.MODE_NORMAL
            }
        } catch (_: Throwable) { }

        // The cached custom file is tried first. If it fails, the bundled default is played; if
        // that fails, the system default.
        val cachedFile = RingtoneCache.getCachedFile(requireContext().applicationContext)
        if (cachedFile != null) {
            startSelectedRingtone(cachedFile) { startDefaultRingtone() }
        } else {
            // No custom ringtone selected/cached: fall back to the bundled default on the RINGTONE stream.
            startDefaultRingtone()
        }

        // Always arm the ring timeout guard so the ring can never go on forever.
        scheduleRingTimeoutGuard()
    }

    private fun startDefaultRingtone() {
        // Primary path: the bundled default ringtone on the RINGTONE stream (STREAM_RING).
        val playedBundled = try {
            val player = MediaPlayer()
            // The older stream type and the audio attributes are both set on the player.
            @Suppress("DEPRECATION")
            player.setAudioStreamType(AudioManager.STREAM_RING)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )

            val descriptor = resources.openRawResourceFd(R.raw.default_ringtone)
            player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            // The descriptor is closed once setDataSource has taken it.
            descriptor.close()
            // Looping makes the ring play until stopRingingSounds stops it.
            player.isLooping = true
            player.prepare()
            player.start()
            defaultRingtonePlayer = player
            true
        } catch (t: Throwable) {
            Log.e("CallScreenFragment", "Bundled default ringtone failed to play: ${t.message}", t)
            false
        }

        // Last-resort fallback: if the bundled asset couldn't be played, use the device's
        // OS default so there's still some ring rather than silence.
        if (!playedBundled) startSystemRingtoneFallback()
    }

    /** Last-resort OS-default ringtone, used only if the bundled default couldn't be played. */
    private fun startSystemRingtoneFallback() {
        try {
            // Uses the user's default ringtone URI, or the first valid one when none is set.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(
                requireContext(), RingtoneManager.TYPE_RINGTONE
            ) ?: RingtoneManager.getValidRingtoneUri(requireContext())
            if (uri != null) {
                val r = RingtoneManager.getRingtone(requireContext(), uri)
                r.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                r.play()
                ringtone = r
            }
        } catch (t: Throwable) {
            Log.e("CallScreenFragment", "System ringtone fallback failed to play: ${t.message}")
        }
    }

    private fun startSelectedRingtone(file: File, onFailure: () -> Unit) {
        // The player is held outside the try, so a failure at any step releases it before
        // onFailure runs.
        var created: MediaPlayer? = null
        val played = try {
            val player = MediaPlayer().also { created = it }
            @Suppress("DEPRECATION")
            player.setAudioStreamType(AudioManager.STREAM_RING)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            player.isLooping = true
            player.prepare()
            player.start()
            customRingtonePlayer = player
            true
        } catch (t: Throwable) {
            runCatching { created?.release() }
            Log.e("CallScreenFragment", "Selected ringtone failed to play, falling back to default: ${t.message}")
            false
        }
        if (!played) onFailure()
    }

    private fun playRingbackTone(toneType: Int) {
        // Already playing this exact tone — keep it (don't restart / skip).
        if (activeRingbackToneType == toneType && ringbackToneGenerator != null) return
        // stopRingingSounds also cancels the ring timeout guard; the guard is armed again below.
        stopRingingSounds()
        try {
            val generator = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            // startTone without a duration plays until stopTone.
            generator.startTone(toneType)
            ringbackToneGenerator = generator
            activeRingbackToneType = toneType
            Log.d("CallScreenFragment", "Ringback tone $toneType playing on STREAM_MUSIC")
        } catch (t: Throwable) {
            // Log a failed start so a "no ringback" bug isn't invisible.
            Log.e("CallScreenFragment", "Ringback tone $toneType failed to start: ${t.message}", t)
        }
        // Safety net: if neither side ends the call, the ringback must not play forever.
        scheduleRingTimeoutGuard()
    }

    /** Caller's wait while the other end rings: ringback tone. */
    private fun startOutgoingRingback() = playRingbackTone(ToneGenerator.TONE_SUP_RINGTONE)

    /** Caller's call is being declined because the callee is already on another call. Brief busy. */
    private fun startBusyTone() = playRingbackTone(ToneGenerator.TONE_SUP_BUSY)

    /**
     * Phase 1 of the outgoing flow: the call is being placed (status "calling") but hasn't
     * actually started ringing yet. Emits a short placing-the-call tick while it lasts.
     */
    private fun startConnectingTicker() {
        // One 150 ms beep every 6 s. Creating the generator can throw RuntimeException, and the
        // ticker then stays silent.
        if (connectingTickerJob?.isActive == true) return
        stopRingingSounds()
        connectingTickerJob = viewLifecycleOwner.lifecycleScope.launch {
            val generator = try {
                ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            } catch (_: RuntimeException) {
                return@launch
            }
            try {
                while (isActive) {
                    generator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                    delay(6_000)
                }
            } finally {
                generator.release()
            }
        }
    }

    private fun stopConnectingTicker() {
        connectingTickerJob?.cancel()
        connectingTickerJob = null
    }


    /**
     * Stops and releases every ringing source, each in its own runCatching so one failing release
     * does not skip the rest. Then it cancels the ring timeout guard.
     */
    private fun stopRingingSounds() {
        stopConnectingTicker()
        runCatching {
            ringtone?.let { current ->
                if (current.isPlaying) {
                    current.stop()
                }
            }
        }
        ringtone = null
        runCatching {
            defaultRingtonePlayer?.let { player ->
                if (player.isPlaying) player.stop()
                player.release()
            }
        }
        defaultRingtonePlayer = null
        runCatching {
            customRingtonePlayer?.let { player ->
                if (player.isPlaying) player.stop()
                player.release()
            }
        }
        customRingtonePlayer = null
        runCatching {
            ringbackToneGenerator?.stopTone()
            ringbackToneGenerator?.release()
        }
        ringbackToneGenerator = null
        activeRingbackToneType = null
        ringTimeoutGuardJob?.cancel()
        ringTimeoutGuardJob = null
    }

    /**
     * After 62 s with no terminal state, ringing stops and the call ends locally as "timeout".
     * renderState cancels the guard through stopRingingSounds once the call is accepted.
     */
    private fun scheduleRingTimeoutGuard() {
        ringTimeoutGuardJob?.cancel()
        ringTimeoutGuardJob =
            viewLifecycleOwner.lifecycleScope.launch {
                delay(62_000L)
                if (isAdded && !terminalStateReached) {
                    stopRingingSounds()
                    renderTerminalState("timeout")
                }
            }
    }

    private fun startCallTimer() {
        // Starts once, so later "accepted" updates keep the first start time.
        if (callTimerJob != null) return
        callAcceptedAtMs = System.currentTimeMillis()
        _binding?.callTimerText?.visibility = View.VISIBLE
        callTimerJob =
            viewLifecycleOwner.lifecycleScope.launch {
                while (isActive) {
                    _binding?.let { binding ->
                        val elapsed = (System.currentTimeMillis() - callAcceptedAtMs) / 1000
                        val minutes = elapsed / 60
                        val seconds = elapsed % 60
                        binding.callTimerText.text = String.format("%02d:%02d", minutes, seconds)
                    }
                    delay(1_000L)
                }
            }
    }

    private fun stopCallTimer() {
        callTimerJob?.cancel()
        callTimerJob = null
        _binding?.let { binding ->
            binding.callTimerText.text = ""
            binding.callTimerText.visibility = View.GONE
        }
    }

    // Re-fits the audio meters after the next layout pass, then the modal extras.
    private fun refitAudioMeters() {
        binding.audioMetersContainer.post { if (_binding != null) stretchAudioMeters() }
        fitModalExtras()
    }

    // Applies the modal orientation after layout, then fits the modal sizes to the
    // inner width of the translation feed's grandparent one frame later.
    private fun fitModalExtras() {
        binding.callConnectedContent.post {
            if (_binding == null) return@post
            applyModalOrientation()
            binding.callConnectedContent.post {
                if (_binding == null) return@post
                val parent: ViewParent? = binding.translationFeedSection.parent
                val modalView: View? = parent?.parent as? View
                val modalInnerWidth =
                    (modalView?.width ?: 0) - (modalView?.paddingLeft ?: 0) - (modalView?.paddingRight ?: 0)
                fitModalSizes(modalInnerWidth)
            }
        }
    }

    // Caps the card width by orientation and screen width (landscape 760dp, wide
    // screens 520dp, otherwise uncapped) and scales the avatar and detail text.
    private fun adaptModalToFormFactor() {
        val dm = resources.displayMetrics
        val density = dm.density
        // For example, 1080 px at density 2.625 is about 411 dp, which is not roomy.
        val screenWidthDp = dm.widthPixels / density
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val roomyScreen = screenWidthDp >= 600f
        val maxWidthDp = when {
            landscape -> 760f
            roomyScreen -> 520f
            else -> Float.MAX_VALUE
        }

        val host = binding.callConnectedCard
        val lp = host.layoutParams as? FrameLayout.LayoutParams
        if (lp != null) {
            val available = binding.callConnectedContent.width - lp.marginStart - lp.marginEnd
            // For example, the 520 dp cap at density 2 is 1040 px and applies only when the space
            // is wider than that.
            val targetWidth = if (maxWidthDp == Float.MAX_VALUE) {
                Int.MAX_VALUE
            } else {
                (maxWidthDp * density).toInt()
            }
            // Use the cap only when it is narrower than the available width; otherwise fill it.
            val resolvedWidth = if (available > 0 && targetWidth < available) targetWidth
                else ViewGroup.LayoutParams.MATCH_PARENT
            if (lp.width != resolvedWidth || lp.gravity != Gravity.CENTER) {
                lp.width = resolvedWidth
                lp.gravity = Gravity.CENTER
                host.layoutParams = lp
            }
        }

        // Both avatar views get the same square size: 76 dp on roomy screens, 56 dp otherwise.
        val avatarPx = ((if (roomyScreen) 76 else 56) * density).toInt()
        listOf(binding.callAvatarInitial, binding.callAvatarPhoto).forEach { avatar ->
            val avatarLp = avatar.layoutParams
            if (avatarLp.width != avatarPx) {
                avatarLp.width = avatarPx
                avatarLp.height = avatarPx
                avatar.layoutParams = avatarLp
            }
        }

        binding.callDetailText.textSize = if (roomyScreen) 30f else 24f
    }

    private fun fitModalSizes(contentWidth: Int) {
        // The card width and avatar are fitted first; then the feed is set to fill its parent once
        // the modal width is known.
        adaptModalToFormFactor()
        if (contentWidth > 0) {
            val feed = binding.translationFeedSection
            val lp = feed.layoutParams
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                feed.layoutParams = lp
            }
        }

        // Keeps the host at least 160dp taller than the connected content.
        val floor = ((resources.displayMetrics.density * 160).toInt() +
            binding.callConnectedContent.height)
        if (binding.callConnectedHost.minimumHeight != floor) {
            binding.callConnectedHost.minimumHeight = floor
        }
    }

    // Sizes the meters and the regulator block from the tactile panel's measured width.
    private fun stretchAudioMeters() {
        // Runs after layout, because the panel's width decides the size.
        val panel = binding.callTactilePanel
        panel.post {
            if (_binding == null) return@post
            val density = resources.displayMetrics.density
            // The panel's vertical padding, top and bottom.
            val pad = panel.paddingTop + panel.paddingBottom
            val floor = (112 * density).toInt()
            // Clamped to [112dp, 260dp], and to at most 40% of the screen height
            // (but never below the 112dp floor).
            val heightFit = (resources.displayMetrics.heightPixels * 0.40f).toInt()
            val ceiling = heightFit.coerceAtLeast(floor)
            // For example, at density 2 a 600 px panel with 40 px of padding gives 600 - 40 - 100
            // = 460. That is inside [224, 520], and on a 2000 px tall screen the 800 px ceiling
            // leaves 460.
            val size = (panel.width - pad - (50 * density).toInt()).coerceIn(floor, (260 * density).toInt())
                .coerceAtMost(ceiling)
            fun bar(it: View) {
                val lp = it.layoutParams
                lp.height = size
                it.layoutParams = lp
            }
            bar(binding.micMeterTrackFrame)
            bar(binding.micSeekBarFrame)
            // The gain seek bar's length is set through its width.
            val bar = binding.micGainSeekBar
            val barLp = bar.layoutParams
            barLp.width = size
            bar.layoutParams = barLp
            val block = binding.regulatorsBlock
            val blockLp = block.layoutParams
            // The regulator block is the meter size plus 40 dp tall and a fixed 166 dp wide.
            blockLp.height = size + (40 * density).toInt()
            blockLp.width = (166 * density).toInt()
            block.layoutParams = blockLp
        }
    }

    private fun ensureTranslationTimerTicking() {
        // One ticker per view. The time counts only while setTranslationTimerActive has it active;
        // otherwise the display stays on the total.
        if (translationTimerJob != null) return
        _binding?.translationTimerText?.visibility = View.VISIBLE
        translationTimerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                _binding?.let { binding ->
                    val activeNow = translationActiveSinceMs?.let { it ->
                        System.currentTimeMillis() - it
                    } ?: 0L
                    val totalMs = translationAccumulatedMs + activeNow
                    val seconds = totalMs / 1000
                    // For example, a total of 75 000 ms shows "01:15".
                    binding.translationTimerText.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
                }
                delay(1_000L)
            }
        }
    }

    /**
     * Activating twice keeps the first start time. Deactivating adds the open span to the total.
     */
    private fun setTranslationTimerActive(active: Boolean) {
        if (active) {
            if (translationActiveSinceMs == null) translationActiveSinceMs = System.currentTimeMillis()
        } else {
            translationActiveSinceMs?.let { translationAccumulatedMs += System.currentTimeMillis() - it }
            translationActiveSinceMs = null
        }
    }

    /**
     * Also resets the total to zero, so the next translation starts from 00:00.
     */
    private fun stopTranslationTimer() {
        setTranslationTimerActive(false)
        translationTimerJob?.cancel()
        translationTimerJob = null
        translationAccumulatedMs = 0L
        _binding?.let { binding ->
            binding.translationTimerText.text = ""
            binding.translationTimerText.visibility = View.GONE
        }
    }














    /** Applies the session's default mic gain and resets incoming and voice-call volume. */
    private fun applyDefaultAudioLevels() {
        if (_binding == null) return
        val gainPct = sessionManager.micGainPercent
        // Setting progress from code does not reach the listener's gain branch, so the gain is
        // pushed to each engine here.
        binding.micGainSeekBar.progress = gainPct
        binding.micGainValueText.text = "$gainPct%"
        val gain = gainPct / 100.0
        audioCallEngine?.setMicGain(gain)
        torAudioEngine?.setMicGain(gain)
        httpPollingAudioEngine?.setMicGain(gain)
        tlsTcpAudioEngine?.setMicGain(gain)
        // Reset in-call incoming volume to 100%.
        binding.incomingVolumeSeekBar.progress = 100
        binding.incomingVolumeValueText.text = "100%"
        applyNormalIncomingVolume(100)
        // Set the voice-call stream volume to 50% of its maximum.
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        am?.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)?.let { max ->
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (max * 0.50).toInt().coerceIn(0, max), 0)
        }
    }

    /**
     * Applied after each engine starts and on every speaker tap; the ear-mode wake lock follows
     * the same flag.
     */
    private fun applySpeakerState() {
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am != null) routeCallAudio(am, speakerOn)
        syncSpeakerButtonState()
        syncProximityWakeLock()
    }

    /**
     * Route in-call audio to the loudspeaker when [speaker] is true, otherwise to a
     * Bluetooth headset or the earpiece.
     *
     * On Android 12+ this uses AudioManager.setCommunicationDevice with the matching
     * AudioDeviceInfo. We fall back to isSpeakerphoneOn on older builds, when no
     * matching device is offered, or when the device is refused.
     */
    private fun routeCallAudio(am: AudioManager, speaker: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = am.availableCommunicationDevices
            val target = if (speaker) {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            } else {
                // Bluetooth SCO or BLE headsets come before the earpiece.
                devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            }
            if (target != null) {
                // On refusal, fall through to the isSpeakerphoneOn fallback below.
                val accepted = am.setCommunicationDevice(target)
                Log.i("CallAudio", "route: speaker=$speaker -> device type ${target.type} accepted=$accepted mode=${am.mode}")
                if (accepted) return
            } else {
                Log.w("CallAudio", "route: speaker=$speaker - no matching communication device (have ${devices.map { it.type }})")
            }
        }
        // Runs before Android 12, when no matching device was found, or when the device was
        // refused.
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speaker
        Log.i("CallAudio", "route: speaker=$speaker via isSpeakerphoneOn mode=${am.mode}")
    }

    /** Ear mode (speaker off) holds a proximity wake lock so the screen blanks at the ear. */
    private fun syncProximityWakeLock() {
        val pm = context?.getSystemService(PowerManager::class.java) ?: return
        if (!speakerOn) {
            // Created the first time it is needed, and only when the device supports proximity
            // wake locks; without one, ear mode holds no lock.
            if (proximityWakeLock == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                @Suppress("DEPRECATION")
                proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Connector:CallEarProximity")
            }
            proximityWakeLock?.takeIf { !it.isHeld }?.acquire()
        } else {
            proximityWakeLock?.takeIf { it.isHeld }?.release()
        }
    }


    private fun syncSpeakerButtonState() {
        if (_binding == null) return
        binding.speakerToggleButton.backgroundTintList = if (speakerOn) activeTint else null
        binding.speakerToggleButton.setImageResource(
            if (speakerOn) R.drawable.ic_speaker else R.drawable.ic_phone
        )
        binding.speakerToggleButton.imageTintList = ColorStateList.valueOf(
            if (speakerOn) Color.WHITE
            else ContextCompat.getColor(requireContext(), R.color.neu_text)
        )
    }

    /**
     * While originalOutMuted is set, unmuting leaves the WebRTC engine muted but unmutes the
     * others. The translation engine is muted through a mic gain of 0, and unmuting restores the
     * slider's gain.
     */
    private fun applyMute() {
        if (userMuted) {
            audioCallEngine?.mute(); torAudioEngine?.mute(); httpPollingAudioEngine?.mute(); tlsTcpAudioEngine?.mute()
        } else {
            if (!originalOutMuted) audioCallEngine?.unmute()
            torAudioEngine?.unmute(); httpPollingAudioEngine?.unmute(); tlsTcpAudioEngine?.unmute()
        }
        translationAudioEngine?.setMicGain(if (userMuted) 0.0 else binding.micGainSeekBar.progress / 100.0)
        syncMuteButtonState()
        syncSimplexButtonState()
    }

    /**
     * Turning Simplex on saves the mute state and mutes; turning it off restores that state. Any
     * pending delayed stop is cancelled in both cases.
     */
    private fun setSimplex(on: Boolean) {
        if (simplexOn == on) return
        simplexOn = on
        simplexTalking = false
        binding.muteButton.removeCallbacks(simplexStopRunnable)
        if (on) {
            mutedBeforeSimplex = userMuted
            userMuted = true
        } else {
            userMuted = mutedBeforeSimplex
        }
        CrashRecorder.note("simplex -> $on")
        applyMute()
    }


    private fun simplexStartTalking() {
        if (_binding == null || !simplexOn) return
        binding.muteButton.removeCallbacks(simplexStopRunnable)
        // A new press during the release delay has just cancelled the pending mute. If a turn is
        // already under way nothing else changes, so the mic stays open without a gap.
        if (simplexTalking) return
        simplexTalking = true
        userMuted = false
        applyMute()
    }

    private fun simplexStopTalking() {
        // Ignores releases that were not preceded by a talk turn.
        if (_binding == null || !simplexOn || !simplexTalking) return
        binding.muteButton.removeCallbacks(simplexStopRunnable)
        binding.muteButton.postDelayed(simplexStopRunnable, simplexReleaseDelayMs)
    }

    private fun syncSimplexButtonState() {
        if (_binding == null) return
        val active = simplexOn
        binding.simplexButton.backgroundTintList = if (active) activeTint else null
        binding.simplexButton.setTextColor(
            if (active) Color.WHITE
            else ContextCompat.getColor(requireContext(), R.color.neu_text)
        )
    }

    private fun syncMuteButtonState() {
        if (_binding == null) return
        // In Simplex the button is highlighted while talking; otherwise while muted. The icon
        // always shows userMuted.
        val halfOpen = if (simplexOn) simplexTalking else userMuted
        val active = halfOpen
        binding.muteButton.backgroundTintList = if (active) activeTint else null
        binding.muteButton.setImageResource(
            if (userMuted) R.drawable.ic_mic_off else R.drawable.ic_mic
        )
        binding.muteButton.imageTintList = ColorStateList.valueOf(
            if (active) Color.WHITE
            else ContextCompat.getColor(requireContext(), R.color.neu_text)
        )
    }

    /**
     * Shows the two translation buttons on the fast path, or on an outgoing call
     * when translation is available; hides them otherwise.
     */
    private fun applyTranslationButtonsVisibility() {
        if (_binding == null) return
        // Fast mode always shows both buttons. Otherwise they appear only on outgoing calls where
        // translation is available.
        val visible = fastOn || (!isIncoming && translationUiAvailable)
        val vis = if (visible) View.VISIBLE else View.GONE
        binding.translationButton1.visibility = vis
        binding.translationButton2.visibility = vis
    }

    private fun syncTranslationButtonState() {
        if (_binding == null) return
        updateLanguageTags()
        applyTranslationButtonsVisibility()
        // On the fast path the buttons are painted by paintFastButtons().
        if (fastOn) { paintFastButtons(); return }
        // Only an idle pair is greyed out for low balance. An active mode keeps its tint, so it
        // can still be turned off.
        val blockedByBalance = translationBalanceLow && translationMode == 0
        val mutedColor = if (blockedByBalance) Color.parseColor("#757575")
                         else ContextCompat.getColor(requireContext(), R.color.neu_text)
        val balanceTint = ColorStateList.valueOf(Color.parseColor("#BDBDBD"))

        binding.translationButton1.backgroundTintList = when {
            translationMode == 1 -> activeTint
            blockedByBalance -> balanceTint
            else -> null
        }
        binding.translationButton1.setTextColor(if (translationMode == 1) Color.WHITE else mutedColor)

        // Tint and alpha mark the buttons as disabled when the balance is low.
        binding.translationButton2.backgroundTintList = when {
            translationMode == 2 -> activeTint
            blockedByBalance -> balanceTint
            else -> null
        }
        binding.translationButton2.setTextColor(if (translationMode == 2) Color.WHITE else mutedColor)

        binding.translationButton1.alpha = if (blockedByBalance) 0.55f else 1f
        binding.translationButton2.alpha = if (blockedByBalance) 0.55f else 1f

        // The feed takes the avatar's place while either side translates.
        val showFeed = translationOn || peerTranslationMode > 0
        if (showFeed) {
            binding.callAvatarFrame.visibility = View.GONE
            binding.translationFeedSection.visibility = View.VISIBLE
            syncFeedEmptyHint()
        } else {
            binding.translationFeedSection.visibility = View.GONE
            binding.callAvatarFrame.visibility = View.VISIBLE
        }

        binding.translationDirectionText.visibility = View.GONE
        syncTranslationVolumeControls()
        applyOutgoingOriginalMute()
    }

    /**
     * Switches between the translation default volumes and the normal incoming
     * volume as translation starts or stops.
     */
    private fun updateTranslationVolumeUi() {
        // Volumes change only when translation turns on or off, so repeated calls keep the user's
        // adjusted levels.
        if (_binding == null) return
        val weTranslate = translationMode > 0 || peerTranslationMode == 2
        if (weTranslate && !translationVolumeUiActive) {
            applyTranslationDefaultVolumes()
        } else if (!weTranslate && translationVolumeUiActive) {
            restoreIncomingVolumeAfterTranslation()
        }
        syncTranslationVolumeControls()
    }

    /** Clears the outgoing original mute and unmutes the engine unless the user muted. */
    private fun applyOutgoingOriginalMute() {
        if (peerTranslationMode < 1 && translationMode < 1) {
        }
        if (originalOutMuted) {
            originalOutMuted = false
            if (!userMuted) audioCallEngine?.unmute()
        }
    }

    /** [speakerName] overrides the line's label; when null the label comes from [speakerId]
     * or the peer's name. [at] is part of the de-duplication key. */
    internal fun appendTranslationFeedLine(speakerId: String?, speakerName: String?, text: String, at: String? = null) {
        if (_binding == null || text.isBlank()) return
        // For example "u1|Hello|" for a line with no time, so that text from that speaker is shown
        // once for the life of the view.
        val key = "${speakerId.orEmpty()}|${text.trim()}|${at.orEmpty()}"
        if (!translationFeedKeys.add(key)) return
        // The committed line supersedes the transient live preview for that side.
        removeLiveFeedLine(if (speakerId != null && speakerId == currentUserId) LIVE_ORIGINAL else LIVE_TRANSLATION)
        // The label is the given name, "Me" for the current user, the peer's name, or "Contact".
        val name = speakerName ?: if (speakerId != null && speakerId == currentUserId) "Me" else (peerName ?: "Contact")
        val speaker = speakerId ?: speakerName ?: name
        // A consecutive line from the same speaker (one multi-sentence reply) gets
        // no repeated label and no extra top padding.
        val sameSpeakerContinuation = speaker == translationFeedLastSpeaker
        translationFeedLastSpeaker = speaker
        val line = text.trim()
        val list = binding.translationFeedList
        val scroll = binding.translationFeedScroll
        ensureFeedScrollTouch()
        val density = resources.displayMetrics.density
        list.addView(TextView(requireContext()).apply {
            this.text = if (sameSpeakerContinuation) line else "$name:\n$line"
            setTextColor(Color.BLACK)
            // Lines are selectable; tight line spacing keeps dense speech compact.
            setTextIsSelectable(true)
            setLineSpacing(2f * density, 1f)
            if (!sameSpeakerContinuation && list.childCount > 0) {
                setPadding(0, (6f * density).toInt(), 0, 0)
            }
        })
        syncFeedEmptyHint()
        // Keep the transcript bounded and the live lines at the bottom.
        while (list.childCount > FEED_MAX_LINES) list.removeViewAt(0)
        // bringToFront moves each live preview row to the end of the list, keeping it below the
        // committed lines.
        liveFeedLines.values.forEach { it.view.bringToFront() }

        restyleTranslationFeed()
        if (translationOn || peerTranslationMode > 0) {
            binding.callAvatarFrame.visibility = View.GONE
            binding.translationFeedSection.visibility = View.VISIBLE
        }
        // Keep the newest line in view.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        refitAudioMeters()
    }

    private fun syncFeedEmptyHint() {
        if (_binding == null) return
        binding.translationFeedEmptyText.visibility =
            if (binding.translationFeedList.childCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * While the feed can scroll, its parent is kept from intercepting the touch
     * stream; the request is released on up or cancel.
     */
    private fun ensureFeedScrollTouch() {
        // Installed once per view; the listener returns false, so scrolling itself is not
        // consumed.
        if (translationFeedScrollReady) return
        translationFeedScrollReady = true
        val scroll = binding.translationFeedScroll
        @Suppress("ClickableViewAccessibility")
        scroll.setOnTouchListener { v, ev ->
            if (scroll.canScrollVertically(1) || scroll.canScrollVertically(-1)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
            }
            if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
                v.parent.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
    }

    /** Stores the latest live text per stream and redraws each stream at most once
     * per [LIVE_REDRAW_MS]. */
    fun showLiveFeedLine(streamKey: String, speakerId: String?, speakerName: String?, text: String) {
        if (_binding == null) return
        pendingLive[streamKey] = PendingLive(speakerId, speakerName, text)
        // If a redraw is already posted for this stream, it will pick up the text just stored.
        if (!liveFlushScheduled.add(streamKey)) return
        // For example, three partials within 250 ms draw once, with the last text.
        binding.translationFeedList.postDelayed({
            liveFlushScheduled.remove(streamKey)
            val pending = pendingLive.remove(streamKey) ?: return@postDelayed
            drawLiveFeedLine(streamKey, pending.speakerId, pending.speakerName, pending.text)
        }, LIVE_REDRAW_MS)
    }



    /**
     * Updates the stream's row in place, keeping its header stored in the view tag, or adds a new
     * row at the bottom. Drawn only while either side translates.
     */
    private fun drawLiveFeedLine(streamKey: String, speakerId: String?, speakerName: String?, text: String) {
        val b = _binding ?: return
        val clean = text.trim()
        if (clean.isEmpty()) return
        if (!translationOn && peerTranslationMode <= 0) return
        val linesWrap = b.translationFeedList
        ensureFeedScrollTouch()

        val existingLine = liveFeedLines[streamKey]
        // A row that left the list, for example trimmed from the top, counts as missing, and a new
        // row is made.
        val liveLine = existingLine?.view?.takeIf { it.parent != null }
        if (liveLine != null) {
            val prefix = liveLine.tag as? String ?: ""
            liveLine.text = prefix + clean
        } else {
            val defaultName = speakerName ?: if (streamKey == LIVE_ORIGINAL) "Me" else peerName ?: "Contact"
            val speakerKey = speakerId ?: defaultName
            val samePerson = speakerKey == translationFeedLastSpeaker
            // The previous speaker is kept for removeLiveFeedLine.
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
        b.translationFeedScroll.post { _binding?.translationFeedScroll?.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Also drops any pending text, so a scheduled redraw finds nothing and the removed preview
     * does not come back. The previous speaker is restored, so the next committed line gets its
     * label right.
     */
    private fun removeLiveFeedLine(streamKey: String) {
        pendingLive.remove(streamKey)
        liveFeedLines.remove(streamKey)?.let {
            binding.translationFeedList.removeView(it.view)
            if (translationFeedLastSpeaker == it.speakerKey) {
                translationFeedLastSpeaker = it.previousSpeaker
            }
        }
    }

    private fun restyleTranslationFeed() {
        val list = binding.translationFeedList
        val n = list.childCount
        for (i in 0 until n) {
            // Age counts from the bottom: with 5 rows, the row at index 4 is age 0.
            val age = n - 1 - i
            (list.getChildAt(i) as? TextView)?.apply {
                // The newest row is 14 sp at full opacity, then 12.5 and 11 sp, and every older
                // row 10 sp at 0.55.
                textSize = when (age) { 0 -> 14f; 1 -> 12.5f; 2 -> 11f; else -> 10f }
                alpha = when (age) { 0 -> 1f; 1 -> 0.85f; 2 -> 0.7f; else -> 0.55f }
            }
        }
    }

    /**
     * Transcript history goes through appendTranslationFeedLine, whose keys drop lines already
     * shown live.
     */
    private fun loadTranslationFeedHistory() {
        viewLifecycleOwner.lifecycleScope.launch {
            val msgs = runCatching { api.getInternalCallMessages(callId) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()?.messages.orEmpty()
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
        // The translation slider is enabled only while translation's or fast mode's volume layout
        // is on.
        val show = translationVolumeUiActive || fastVolumeActive
        // Grey out and disable the volume rows when translation is idle so
        // tapping them cannot silently do nothing.
        b.translationVolumeSeekBar.isEnabled = show
        b.translationLabelText.alpha = if (show) 1.0f else 0.4f
        b.transSeekBarFrame.alpha = if (show) 1.0f else 0.4f
        b.transMeterTrackFrame.alpha = if (show) 1.0f else 0.4f
        b.translationVolumeValueText.alpha = if (show) 1.0f else 0.4f
    }

    /**
     * For example 150 gives 1.5 on every engine; setIncomingProgress allows the slider to go up to
     * 200.
     */
    private fun applyNormalIncomingVolume(progressPercent: Int) {
        val percent = progressPercent / 100.0
        audioCallEngine?.setRemoteVolume(percent)
        torAudioEngine?.setPlaybackGain(percent)
        httpPollingAudioEngine?.setPlaybackGain(percent)
        tlsTcpAudioEngine?.setPlaybackGain(percent)
    }

    private fun setIncomingProgress(percent: Int) {
        val b = _binding ?: return
        // Only the position is set here; the gain is applied by the caller or, when the user
        // drags, by the listener.
        b.incomingVolumeSeekBar.progress = percent.coerceIn(0, 200)
    }

    /** Call when transcript/translation mode starts — defaults incoming to 10% and translation to 70%. */
    private fun applyTranslationDefaultVolumes() {
        val b = _binding ?: return
        translationVolumeUiActive = true
        // The pre-translation position is saved only the first time, so changing modes does not
        // overwrite it with 10.
        if (incomingProgressBeforeTranslation == null) {
            incomingProgressBeforeTranslation = b.incomingVolumeSeekBar.progress
        }
        setIncomingProgress(10)
        originalBaseGain = 0.1
        b.translationVolumeSeekBar.progress = 70
        translationAudioEngine?.setPlaybackGain(0.7)
        applyOriginalGain()
    }

    /** Restore incoming level when translation mode ends (keeps last remote volume if none saved). */
    private fun restoreIncomingVolumeAfterTranslation() {
        // Without a saved position, the sliders stay where they are and only their enabled state
        // is updated.
        translationVolumeUiActive = false
        val saved = incomingProgressBeforeTranslation
        if (saved != null) {
            incomingProgressBeforeTranslation = null
            originalBaseGain = saved / 100.0
            setIncomingProgress(saved)
            applyNormalIncomingVolume(saved)
        } else {
            syncTranslationVolumeControls()
        }
    }

    /**
     * Repaints the fast translation buttons for the current connection, lock and listening state.
     */
    internal fun paintFastButtons() {
        val b = _binding ?: return
        // Until the server reports the call connected, all three fast buttons are disabled and
        // greyed out.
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
        // Button 2 turns orange while continuous or one-shot recognition runs or fast mode is
        // starting, and it is disabled only while starting.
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
            // Overrides the listener set in onViewCreated. Stopping clears the local fast state at
            // once and tells the server afterwards. Taps are refused after the call ends or while
            // the peer holds fast mode.
            if (terminalStateReached || fastLockedByOther) return@setOnClickListener
            if (fastStarted) {
                stopFastSpeaking(); paintFastButtons()
                viewLifecycleOwner.lifecycleScope.launch { stopInternalFastTranslationRequest() }
            } else viewLifecycleOwner.lifecycleScope.launch { startFastTranslation() }
        }
        // Button 2's gesture turns fast mode on with a delayed start, off again, or continuous
        // recognition on or off, as FastModeButtonGesture decides from the two state lambdas.
        val gesture = FastModeButtonGesture(
            isOn = { fastStarted },
            isContinuous = { fastContinuous != null },
            onTurnOn = {
                fastStarting = true; paintFastButtons()
                viewLifecycleOwner.lifecycleScope.launch { runFastStartWithDelay() }
            },
            onTurnOff = {
                stopFastSpeaking(); paintFastButtons()
                viewLifecycleOwner.lifecycleScope.launch { stopInternalFastTranslationOnRelease() }
            },
            onStartContinuous = { startFastContinuous() },
            onStopContinuous = { stopFastContinuous() },
        )
        binding.translationButton2.setOnClickListener {
            playButtonTone()
            if (terminalStateReached || fastLockedByOther) return@setOnClickListener
            gesture.tap()
        }

        // Button 3 (fast_talk_button)
        // press_and_hold — hold to speak, release to stop
        binding.fastTalkButton.visibility = View.VISIBLE
        // Returning true consumes every event, so press and release both reach fastPress and
        // fastRelease and no click fires.
        binding.fastTalkButton.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    playButtonTone()
                    v.isPressed = true
                    fastPress()
                }
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    fastRelease()
                }
            }
            true
        }
        paintFastButtons()
    }






















    internal suspend fun startInternalFast(): Boolean {
        // Returns true at once when already started, so every press and gesture can call it.
        if (fastStarted) return true
        if (callId.isBlank()) return false
        val r = runCatching { api.startInternalFastTranslation(callId) }.getOrNull()
        if (r != null && r.isSuccessful) {
            fastOwnIso = r.body()?.ownIso
            ensureFastReceiver()
            fastStarted = true
            // A missing leader flag counts as leader; only an explicit false skips the translation
            // timer.
            if (r.body()?.leader != false) {
                ensureTranslationTimerTicking()
                setTranslationTimerActive(true)
            }
            setFastVolumeUi(active = true)
            // The original voice drops to half while fast translation plays.
            setFastOriginalGain(0.5)
            if (_binding != null) paintFastButtons()
            return true
        }
        // The error body is read as JSON and its "error" field is used; a body that is not JSON
        // gives null.
        val errMsg = r?.errorBody()?.string()?.let {
            runCatching { org.json.JSONObject(it).optString("error") }.getOrNull()
        }
        Log.w("InternalFast", "start failed: ${r?.code()} $errMsg")
        // A 409 with "not connected" marks the server link down and shows it instead of a toast.
        if (r?.code() == 409 && errMsg?.contains("not connected", ignoreCase = true) == true) {
            serverConnected = false
            if (_binding != null) {
                binding.statusText.text = "Connecting..."
                binding.statusText.visibility = View.VISIBLE
                binding.translationTimerText.text = "No server connection"
                binding.translationTimerText.visibility = View.VISIBLE
                paintFastButtons()
            }
            return false
        }
        if (isAdded) Toast.makeText(
            requireContext(),
            errMsg?.takeIf { it.isNotBlank() } ?: "Fast Translation is not ready yet",
            Toast.LENGTH_SHORT
        ).show()
        return false
    }

    /**
     * Opens at most one fast-audio socket per call, with playback off until fast mode's volume
     * layout turns on or a line arrives. Listener callbacks switch to the UI thread for view work.
     */
    private fun ensureFastReceiver() {
        if (fastEngine != null || callId.isBlank()) return
        val t = sessionManager.getAuthToken() ?: return
        val engine = PstnTranslationAudioEngine(
            webSocketBaseUrl = RetrofitClient.baseUrl(),
            authToken = t,
            pstnCallId = callId,
            listener = object : PstnTranslationAudioListener {
                override fun onChatLine(speakerId: String?, speakerName: String?, text: String) {
                    activity?.runOnUiThread {
                        // The first received line turns playback on, even if this side never
                        // turned fast mode on.
                        fastEngine?.audioPlaybackEnabled = true
                        showFastFeed()
                        appendTranslationFeedLine(speakerId, speakerName, text)
                    }
                }

                override fun onTranslationDone() = playTranslationDoneTone()

                override fun onSubtitle(text: String) = Unit

                override fun onControl(message: JSONObject) {
                    Log.d("InternalFast", "control from the other side: $message")
                    val on = message.optBoolean("on")
                    val iso = message.optString("ownIso").takeIf { it.isNotBlank() }
                    val continuous = message.optBoolean("continuous")
                    // The peer's on flag, language and continuous flag go to
                    // onFastModeFromOtherSide on the UI thread.
                    activity?.runOnUiThread { onFastModeFromOtherSide(on, iso, continuous) }
                }

                override fun onChatMessage(text: String) = Unit

                override fun onError(message: String) {
                    Log.w("InternalFast", "socket: $message")
                }

                override fun onDisconnected() {
                    Log.w("InternalFast", "socket gave up")
                }
            },
            path = "/ws/internal-fast-audio",
            idParam = "callId",
        )
        // Percentages above 100 raise the gain; those below lower the track volume.
        engine.translatedGain = maxOf(100, fastTranslationPercent) * 1.542857142857143 / 100.0
        // For example 70% gives a track volume of 0.7 with the base gain, while 150% gives a track
        // volume of 1.0 with the base gain times 1.5.
        engine.setTrackVolume((fastTranslationPercent.coerceAtMost(100) / 100.0).toFloat())
        engine.audioPlaybackEnabled = false
        engine.start()
        fastEngine = engine
    }


    /**
     * Turning on shows the fast levels on the sliders and saves the incoming position the first
     * time. Turning off puts back only that slider position.
     */
    private fun setFastVolumeUi(active: Boolean) {
        val wasActive = fastVolumeActive
        fastVolumeActive = active
        // Playback is enabled even without a view, so fast audio is heard before the UI is drawn.
        if (active) fastEngine?.audioPlaybackEnabled = true
        if (_binding == null) return
        if (active) {
            binding.translationVolumeSeekBar.progress = fastTranslationPercent
            binding.translationVolumeValueText.text = "$fastTranslationPercent%"
            applyFastTranslationVolume()
            if (!wasActive) incomingProgressBeforeFast = binding.incomingVolumeSeekBar.progress
            setIncomingProgress(fastOriginalPercent)
            setFastOriginalGain(fastOriginalPercent / 100.0)
        } else if (wasActive) {
            incomingProgressBeforeFast?.let { setIncomingProgress(it) }
            incomingProgressBeforeFast = null
        }
        syncTranslationVolumeControls()
    }

    private fun applyFastTranslationVolume() {
        val eng = fastEngine ?: return
        val percent = fastTranslationPercent
        eng.setTrackVolume((percent.coerceAtMost(100) / 100.0).toFloat())
        eng.translatedGain = maxOf(100, percent) * 1.542857142857143 / 100.0
    }

    private fun showFastFeed() {
        if (_binding == null) return
        binding.callAvatarFrame.visibility = View.GONE
        binding.translationFeedSection.visibility = View.VISIBLE
    }

    /**
     * When the peer turns fast mode on, local recognition stops and the feed and fast volumes
     * appear. In continuous mode a recognizer starts that sends this side's phrases with
     * sendFastTextFromOtherSide. When the peer turns it off, all fast state clears and normal
     * volume returns.
     */
    private fun onFastModeFromOtherSide(on: Boolean, iso: String?, continuous: Boolean) {
        if (_binding == null || terminalStateReached) return
        fastLockedByOther = on
        if (on) {
            fastContinuous?.stop()
            fastContinuous = null
            fastInput?.stop()
            fastInput = null
            fastListening = false
            fastHeld = false
            showFastFeed()
            setFastOriginalGain(0.5)
            setFastVolumeUi(active = true)
            if (continuous) {
                if (fastRemoteDriven == null) {
                    val fc = FastContinuousSpeechInput(requireContext())
                    val ok = fc.start(
                        preferredLanguage = iso,
                        onPartial = { t ->
                            if (_binding != null) showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, t)
                        },
                        onPhrase = { t ->
                            if (_binding != null) showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, t)
                            viewLifecycleOwner.lifecycleScope.launch { sendFastTextFromOtherSide(t) }
                        }
                    )
                    Log.d(
                        "InternalFast",
                        "mode 2 from the other side - continuous recognition started=$ok iso=$iso"
                    )
                    // The recognizer is kept only when it started; otherwise the peer's continuous
                    // mode runs without a local recognizer.
                    if (ok) fastRemoteDriven = fc
                }
            } else {
                fastRemoteDriven?.stop()
                fastRemoteDriven = null
            }
            paintFastButtons()
        } else {
            fastInput?.stop()
            fastInput = null
            fastStarted = false
            fastListening = false
            fastHeld = false
            fastRemoteDriven?.stop()
            fastRemoteDriven = null
            restoreOriginalGain()
            setFastVolumeUi(false)
            paintFastButtons()
        }
    }

    /**
     * Restores the slider's normal incoming volume, or full gain on the WebRTC, HTTP Polling and
     * TLS/TCP engines when the view is gone.
     */
    private fun restoreOriginalGain() {
        if (_binding != null) applyNormalIncomingVolume(binding.incomingVolumeSeekBar.progress)
        else setFastOriginalGain(1.0)
    }

    /**
     * Sets the original voice level on the WebRTC, HTTP Polling and TLS/TCP engines.
     */
    private fun setFastOriginalGain(gain: Double) {
        audioCallEngine?.setRemoteVolume(gain)
        httpPollingAudioEngine?.setPlaybackGain(gain)
        tlsTcpAudioEngine?.setPlaybackGain(gain)
    }

    private fun fastPress() {
        // fastHeld drops repeated presses; fastListening keeps a held press from starting a second
        // recognition.
        if (fastHeld || terminalStateReached) return
        fastHeld = true
        if (fastListening) return
        fastListening = true
        paintFastButtons()
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = startInternalFast()
            if (!ok) {
                fastListening = false
                paintFastButtons()
                return@launch
            }
            // One PstnFastSpeechInput is kept and reused across presses.
            val input = fastInput ?: PstnFastSpeechInput(requireContext()).also {
                fastInput = it
            }
            val started = input.start(
                preferredLanguage = fastOwnIso,
                onPartial = { text ->
                    if (_binding != null) showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, text)
                },
                onFinal = { text ->
                    fastListening = false
                    if (_binding != null) {
                        paintFastButtons()
                        showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, text)
                    }
                    viewLifecycleOwner.lifecycleScope.launch { sendFastText(text) }
                },
                onError = {
                    fastListening = false
                    if (_binding != null) paintFastButtons()
                }
            )
            // The button may have been let go while the fast start was pending.
            if (started && !fastHeld) input.release()
            if (!started) {
                fastListening = false
                paintFastButtons()
                if (isAdded) Toast.makeText(
                    requireContext(),
                    "Speech recognition is not available",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Releasing before recognition has started only clears fastHeld; the check after start then
     * releases the input.
     */
    private fun fastRelease() {
        if (!fastHeld) return
        fastHeld = false
        fastInput?.release()
    }








    /**
     * Stops one-shot input and starts continuous recognition once fast mode is on, then tells the
     * server that continuous mode is on. Refused while the peer holds fast mode.
     */
    private fun startFastContinuous() {
        if (fastLockedByOther) return
        fastInput?.stop()
        fastListening = false
        fastHeld = false
        viewLifecycleOwner.lifecycleScope.launch {
            if (!startInternalFast()) return@launch
            val continuous = FastContinuousSpeechInput(requireContext())
            if (!continuous.start(
                    preferredLanguage = fastOwnIso,
                    onPartial = { status ->
                        if (_binding != null) {
                            showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, status)
                        }
                    },
                    onPhrase = { line ->
                        if (_binding != null) {
                            showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, line)
                        }
                        viewLifecycleOwner.lifecycleScope.launch { sendFastText(line) }
                    },
                )) {
                if (isAdded) {
                    Toast.makeText(requireContext(), "Speech recognition is not available", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            fastContinuous = continuous
            paintFastButtons()
            // The server is told only after the recognizer started, and its failure is ignored.
            runCatching { api.setInternalFastMode(callId, InternalFastModeRequest(true)) }
            if (isAdded) {
                Toast.makeText(requireContext(), "Continuous translation on - tap button 2 to stop", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Stops continuous recognition and tells the server; the server call is best effort.
     */
    private fun stopFastContinuous() {
        fastContinuous?.stop()
        fastContinuous = null
        paintFastButtons()
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { api.setInternalFastMode(callId, InternalFastModeRequest(false)) }
        }
    }

    /**
     * A local stop. The receiving socket and any recognizer started by the peer keep running;
     * stopInternalFastTranslation closes those too.
     */
    private fun stopFastSpeaking() {
        stopTranslationTimer()
        setFastVolumeUi(false)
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
     * Full fast teardown for the end of the call: it stops all recognizers and the receiving
     * socket and restores normal volume if fast mode was started.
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

    /**
     * Runs once: the flag makes repeat calls no-ops and stops the loops that check it. In order it
     * stops fast mode and the event sources, unbinds the call, draws the final state, stops every
     * engine and the foreground service, then runs the delayed close.
     */
    internal fun renderTerminalState(status: String, autoDeclinedReason: String? = null) {
        if (terminalStateReached) return
        terminalStateReached = true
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
        context?.applicationContext?.let { CallForegroundService.stop(it) }
        // Without the fragment attached, only the teardown above runs.
        if (!isAdded) return
        // Only a busy decline is passed on as busy to renderTerminalStateDelayed.
        val busy = status == "declined" && autoDeclinedReason == "busy"
        viewLifecycleOwner.lifecycleScope.launch {
            renderTerminalStateDelayed(busy)
        }
    }

    /**
     * Shares the button tone generator, which is created on first use and released in
     * onDestroyView.
     */
    private fun playTranslationDoneTone() {
        runCatching {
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

    /**
     * Plays once per session on its own generator, which releaseAcceptedToneAfterDelay releases.
     */
    private fun playAcceptedTone() {
        if (acceptTonePlayed) return
        acceptTonePlayed = true
        runCatching {
            val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            generator.startTone(ToneGenerator.TONE_PROP_ACK, 220)
            viewLifecycleOwner.lifecycleScope.launch {
                releaseAcceptedToneAfterDelay(generator)
            }
        }
    }

    /**
     * Runs behind the microphone permission. Each call sets up the engine, or completes the
     * pre-warm bind, then releases the pre-accept hold, and on the caller's side sends the offer
     * once. The first call also starts audio, routing, default levels, the timer and the
     * foreground service.
     */
    internal fun startAcceptedAudioSession(
        createOffer: Boolean,
        reconnectServers: List<IceServerConfig>? = null,
        reconnectForceRelay: Boolean = false,
    ) {
        audioPermissionHelper.ensurePermission(this) {
            if (!isAdded || terminalStateReached) return@ensurePermission
            setupAudioEngine(reconnectServers, reconnectForceRelay)
            if (!acceptedSessionStarted) {
                acceptedSessionStarted = true
                // Without a peer name, a fixed transport message is shown instead.
                binding.callDetailText.text = peerName ?: "WebRTC audio transport is active."
                playAcceptedTone()
                audioCallEngine?.startAudio()
                applySpeakerState()
                applyDefaultAudioLevels()
                startCallTimer()
                CallForegroundService.start(requireContext().applicationContext)
            }
            releasePreAcceptHold()
            if (createOffer && !offerStarted) {
                if (!createAndSendOffer() && isAdded) {
                    Toast.makeText(requireContext(), "Peer is unavailable", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Same value as peerId, which applyCallState may update from the server.
     */
    internal val remoteUserId: String? get() = peerId
























    /**
     * Emit a call signaling message to the remote party.
     *
     * @param type The message type.
     * @param receiverId Optional receiver ID.
     * @param payload The signal payload.
     */
    internal suspend fun sendSignal(
        type: String,
        receiverId: String?,
        payload: SignalPayload?,
    ) {
        // Failures are logged and swallowed, so callers never see them; the switch flows rely on
        // their ack timeouts instead.
        try {
            api.sendSignal(
                callId,
                SignalRequest(
                    type,
                    payload,
                    receiverId,
                ),
            )
        } catch (e: Exception) {
            // Signaling failure should not crash the call flow; log and continue.
            Log.w("CallScreenFragment", "sendSignal($type) failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Sends a heartbeat every 15 s until the terminal state. CancellationException is rethrown, so
     * cancelling the job ends the loop instead of being swallowed like other errors.
     */
    private fun startCallHeartbeat() {
        if (callHeartbeatJob != null && callHeartbeatJob?.isActive == true) return
        callHeartbeatJob = viewLifecycleOwner.lifecycleScope.launch {

            while (isActive && !terminalStateReached) {
                try {
                    api.heartbeatCall(callId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Best-effort only; normal call signaling continues without interruption.
                }
                delay(15_000L)
            }
        }
    }

    /**
     * Always releases what is tied to the view: the receiver, heartbeat, tones, wake lock, ringing
     * and level polling. The full call teardown runs only when the fragment is being removed or
     * the call has ended; otherwise the engines stay in the fragment's fields.
     */
    override fun onDestroyView() {
        volumeChangeReceiver?.let {
            runCatching { context?.unregisterReceiver(it) }
            volumeChangeReceiver = null
        }

        callHeartbeatJob?.cancel()
        callHeartbeatJob = null

        val shouldTearDown = isRemoving || terminalStateReached

        // When the dialog is being removed before the call reached a terminal state,
        // end an accepted call on the server.
        if (isRemoving && !terminalStateReached && everAccepted && callId.isNotEmpty()) {
            // A removal mid-call ends an accepted call on the server from its own IO scope,
            // because the view scope is ending.
            val endingCallId = callId
            val appContext = context?.applicationContext
            if (appContext != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    endCallQuietly(endingCallId)
                }
            }
        }

        // Restore orientation after the call screen goes away.
        runCatching {
            // runCatching covers the case where no activity is attached any more.
            requireActivity().requestedOrientation =
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        buttonToneGenerator?.release()
        buttonToneGenerator = null

        proximityWakeLock?.let { wl ->
            if (wl.isHeld) wl.release()
        }
        proximityWakeLock = null

        stopRingingSounds()
        stopAudioLevelMonitoring()

        if (shouldTearDown) {
            stopRealtimeCallEvents()
            stopCallStatusPollFallback()
            ConnectionTransportManager.unbindActiveCall()

            stopTranslationAudio()
            translationAudioActive = false

            audioCallEngine?.close()
            audioCallEngine = null

            torAudioEngine?.stop()
            torAudioEngine = null
            torOnlyCallBound = false

            httpPollingAudioEngine?.stop()
            httpPollingAudioEngine = null
            httpPollingOnlyCallBound = false

            tlsTcpAudioEngine?.stop()
            tlsTcpAudioEngine = null
            tlsTcpOnlyCallBound = false
            manualStreamTierActive = false
            stopSignalBacklogRefetch()
            context?.applicationContext?.let { CallForegroundService.stop(it) }

            // Reset all per-session flags so the next call starts from a clean state.
            terminalStateReached = true
            acceptTonePlayed = false
            offerStarted = false
            acceptedSessionStarted = false
        }
        super.onDestroyView()
        _binding = null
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
        private const val TAG = "CallScreenFragment"
        private const val TLS_TCP_EPOCH_ACK_TIMEOUT_MS = 120_000L
        private const val TLS_TCP_EPOCH_MAX_TOKEN_RACE_RETRIES = 3
        /**
         * Create a new CallScreenFragment for the given call.
         *
         * @param callId The unique identifier of the call.
         * @param isIncoming Whether this is an incoming call (true) or outgoing call (false).
         * @param initialStatus Optional initial call status.
         * @param peerName Optional displayed peer name.
         * @param peerId Optional peer identifier when available.
         * @param callSource Optional source descriptor.
         */
        fun newInstance(
            callId: String,
            isIncoming: Boolean,
            initialStatus: String? = null,
            peerName: String? = null,
            peerId: String? = null,
            callSource: String? = null,
        ): CallScreenFragment {
            // The argument keys are literal strings that match the ARG_ constants onCreate reads.
            val fragment = CallScreenFragment()
            val args = Bundle()
            args.putString("call_id", callId)
            args.putBoolean("is_incoming", isIncoming)
            args.putString("initial_status", initialStatus)
            args.putString("peer_name", peerName)
            args.putString("peer_id", peerId)
            args.putString("call_source", callSource)
            fragment.arguments = args
            return fragment
        }
    }
}
