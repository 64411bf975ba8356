/*
 * Runs one video call in a full-screen dialog: it shows the ringing and connected states, sends
 * the call's REST actions, exchanges signaling messages with the peer and owns the call's media.
 * Call updates and signals arrive through ConnectionTransportManager listeners and a backlog
 * fetch. Updates go to applyCallState; signals go to handleSignal, which drops repeats and feeds
 * SDP and ICE into the WebRtcTransport that setupTransport builds. When the route coordinator
 * moves to the Tor tier, or the peer sends TOR_MEDIA_READY, WebRTC is closed and TorAudioEngine
 * and TorVideoEngine take over with the adopted token, key and epoch. The acceptedSessionStarted,
 * offerStarted and terminalStateReached latches make start and teardown steps run once. Most work
 * runs in the view lifecycle scope, so coroutines re-check isAdded or _binding before touching
 * views.
 */
package com.dravelix.app.ui.call

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.data.UsersLocalStore
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.data.local.InterruptedCallEntity
import com.dravelix.app.databinding.FragmentVideoCallBinding
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.domain.IceServerRepository
import com.dravelix.app.domain.MediaTransport
import com.dravelix.app.domain.WebRtcTransport
import com.dravelix.app.domain.tor.CallMediaCrypto
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.domain.tor.TorAudioListener
import com.dravelix.app.domain.tor.TorVideoEngine
import com.dravelix.app.domain.tor.TorVideoListener
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.CallSession
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SignalMessage
import com.dravelix.app.network.SignalPayload
import com.dravelix.app.network.SignalRequest
import com.dravelix.app.service.CallForegroundService
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.MediaRouteCoordinator
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.common.ButtonPressEffect
import com.dravelix.app.ui.common.ImageCache
import com.dravelix.app.ui.common.capWidthToAppColumn
import com.dravelix.app.util.CameraAndMicPermissionHelper
import com.google.gson.Gson

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.webrtc.RendererCommon

class VideoCallScreenFragment : DialogFragment(R.layout.fragment_video_call) {

    /**
     * Built lazily on first use. Every REST call of the screen goes through this one instance:
     * call actions, signals, heartbeats, relay lookups and user lookups.
     */
    internal val api: ApiService by lazy { RetrofitClient.create() }

    internal var _binding: FragmentVideoCallBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, and checkNotNull throws outside that
     * window. Callbacks that may outlive the view therefore test _binding for null before using
     * this getter.
     */
    internal val binding: FragmentVideoCallBinding get() = checkNotNull(_binding)

    /**
     * The WebRTC media transport. setupTransport creates it at most once and returns the same
     * instance until one of three paths closes it and sets it to null: a Tor takeover,
     * renderTerminalState or a final onDestroyView.
     */
    internal var transport: MediaTransport? = null
    // Tor media engines, used instead of the WebRTC transport once the call's
    // media moves to Tor.
    private var torAudioEngine: TorAudioEngine? = null
    private var torVideoEngine: TorVideoEngine? = null
    // Session token and key adopted from the peer's TOR_MEDIA_READY proposal.
    internal var torSessionKey: ByteArray? = null
    /**
     * handleTorMediaReady compares this id against incoming proposals, and the id that sorts lower
     * wins.
     */
    internal var torSessionToken: String? = null
    // Key epoch that torSessionKey belongs to.
    internal var torKeyEpoch: Int = 0
    private val gson = Gson()
    private val sessionManager by lazy { SessionManager(requireContext()) }

    internal var callId: String = ""
    internal var isIncoming: Boolean = false
    private var initialStatus: String? = null
    private var peerName: String? = null
    internal var peerId: String? = null
    private var currentUserId: String? = null
    /**
     * These three latches each make a start or stop step run once. acceptedSessionStarted guards
     * the audio/video start, the timer and the foreground service. offerStarted guards offer
     * creation. terminalStateReached stops state handling and the background loops once the call
     * is over.
     */
    private var acceptedSessionStarted = false
    internal var offerStarted = false
    internal var terminalStateReached = false
    private var micEnabled = true
    private var cameraEnabled = true
    private var speakerEnabled = true
    /**
     * In compact mode the video window has a capped height, and videoWindowPortrait picks a 3:4 or
     * 16:9 window. incomingRotationDegrees cycles through 0, 90, 180 and 270 for the remote video.
     */
    private var compactVideoMode = true
    private var videoWindowPortrait = true
    private var incomingRotationDegrees = 0f
    private var audioMeterJob: Job? = null

    private var callTimerJob: Job? = null
    /**
     * Wall-clock time the call timer counts from; it is set when the timer first starts.
     */
    private var callAcceptedAtMs: Long = 0L
    /**
     * Once true, renderState keeps the connected layout for every later status, so a final "Call
     * ended" label appears over the video area and not in the ringing modal. It survives view
     * recreation through the saved instance state.
     */
    private var everAccepted: Boolean = false
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null
    /**
     * Ids of signals already applied. mutableSetOf keeps insertion order, so first() is always the
     * oldest id, and that id is evicted once the set grows past 250 entries.
     */
    private val processedSignalIds = mutableSetOf<String>()
    /**
     * Serializes the check-and-add on processedSignalIds. handleSignal is reached both from the
     * realtime listener and from the backlog fetch.
     */
    private val signalMutex = Mutex()
    /**
     * Read by applyCallState: while this is true, an "accepted" update does not call
     * setupTransport.
     */
    internal var resetAndReconnectInFlight = false

    /**
     * Kept so the same function instance can later be removed from ConnectionTransportManager.
     */
    private var serverStateListener: ((Boolean) -> Unit)? = null

    // Pending TOR_MEDIA_ACK waits, keyed by Tor session id.
    private val pendingEpochAcks = mutableMapOf<String, kotlinx.coroutines.CompletableDeferred<Boolean>>()

    /**
     * Assigned in onViewCreated. startLocalVideoPreview and startAcceptedVideoSession start media
     * only inside its ensurePermissions callback.
     */
    private lateinit var permissionHelper: CameraAndMicPermissionHelper

    /**
     * Reads back the arguments set by newInstance; a missing call id becomes an empty string.
     * isCancelable = false stops back presses and outside touches from dismissing the dialog. The
     * screen therefore closes only through the end or cancel buttons or a terminal state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        isCancelable = false
        callId = arguments?.getString(ARG_CALL_ID) ?: ""
        isIncoming = arguments?.getBoolean(ARG_IS_INCOMING, false) ?: false
        initialStatus = arguments?.getString(ARG_INITIAL_STATUS)
        peerName = arguments?.getString(ARG_PEER_NAME)
        peerId = arguments?.getString(ARG_PEER_ID)
        Log.d(TAG, "onCreate callId=$callId isIncoming=$isIncoming initialStatus=$initialStatus peerId=$peerId")
        everAccepted = savedInstanceState?.getBoolean(STATE_EVER_ACCEPTED, false) ?: false
    }

    /**
     * Only everAccepted is saved. The rest of the call state comes back from the arguments and
     * from later server updates.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_EVER_ACCEPTED, everAccepted)
    }

    /**
     * On every start, widens the dialog up to the app column width and locks the activity to
     * portrait. onDestroyView restores the unspecified orientation.
     */
    override fun onStart() {
        super.onStart()
        dialog?.capWidthToAppColumn(requireContext(), ViewGroup.LayoutParams.MATCH_PARENT)
        // Prevent screen rotation during video call
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentVideoCallBinding.inflate(inflater, container, false)

        return binding.root
    }

    /**
     * Wires every control, then starts the background work in a fixed order: heartbeat, avatar,
     * initial label, realtime listeners, backlog fetch and local preview. If the call was already
     * accepted when the screen opened, media starts at once, and the caller side creates the
     * offer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize permission helper with this DialogFragment
        permissionHelper = CameraAndMicPermissionHelper(this) { granted ->
            Log.d(TAG, "Camera+mic permission result: granted=$granted")
            // A denial only shows a short message; the call is not ended here.
            if (!granted && isAdded) {
                Toast.makeText(
                    requireContext(),
                    "Camera and microphone permission are required for video calls",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Re-apply the auth token before this screen makes its own API calls.
        sessionManager.authToken?.let { RetrofitClient.configure(it) }
        currentUserId = sessionManager.currentUserId

        binding.videoCallingModalName.text = peerName ?: binding.videoCallingModalName.text
        // Takes the first letter of the trimmed name, upper-cased, so "  maria" gives "M". A null
        // or blank name gives "?".
        val peerInitial = peerName?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        binding.videoCallingModalAvatarInitial.text = peerInitial
        binding.videoPeerNameText.text = peerName ?: binding.videoPeerNameText.text

        binding.videoCallingModalCancelButton.setOnClickListener {
            // Taps are ignored while MainActivity.recentConfigChange() reports true.
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            it.playSoundEffect(SoundEffectConstants.CLICK)
            ButtonPressEffect.flash(it)
            cancelOrDecline()
        }
        binding.videoEndCallButton.setOnClickListener {
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            it.playSoundEffect(SoundEffectConstants.CLICK)
            ButtonPressEffect.flash(it)
            endCurrentCall()
        }
        binding.videoMicToggleButton.setOnClickListener {
            it.playSoundEffect(SoundEffectConstants.CLICK)
            ButtonPressEffect.flash(it)
            micEnabled = !micEnabled
            // Mute state is applied to both media paths, so it holds whichever of WebRTC or Tor
            // audio is live.
            if (micEnabled) { transport?.unmute(); torAudioEngine?.unmute() } else { transport?.mute(); torAudioEngine?.mute() }
            updateMicButtonIcon()
        }
        binding.videoCameraToggleButton.setOnClickListener {
            it.playSoundEffect(SoundEffectConstants.CLICK)
            ButtonPressEffect.flash(it)
            cameraEnabled = !cameraEnabled
            // The camera state is applied to both video paths, like the mic's mute.
            transport?.setVideoEnabled(cameraEnabled)
            torVideoEngine?.cameraEnabled = cameraEnabled
            updateCameraButtonIcon()
        }
        binding.videoSwitchCameraButton.setOnClickListener {
            it.playSoundEffect(SoundEffectConstants.CLICK)
            ButtonPressEffect.flash(it)
            transport?.switchCamera()
        }
        binding.videoSpeakerToggleButton.setOnClickListener {
            it.playSoundEffect(SoundEffectConstants.CLICK)
            ButtonPressEffect.flash(it)
            speakerEnabled = !speakerEnabled
            // Output is switched both through the system AudioManager and through the transport.
            val audioManager = requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager?.isSpeakerphoneOn = speakerEnabled
            transport?.setSpeakerphoneEnabled(speakerEnabled)
            updateSpeakerButtonIcon()
        }
        setUpVideoPresentationControls()

        // Heartbeats run for the whole lifetime of the call screen.
        startCallHeartbeat()
        loadPeerAvatarPhoto()
        // Until a server update arrives, the label comes from the initial-status argument, or from
        // "incoming" or "calling" depending on direction.
        renderState(initialStatus ?: if (isIncoming) "incoming" else "calling")
        startRealtimeCallEvents()
        // The call as it stands now: one the callee declined as busy shows "Busy" and closes at once.
        viewLifecycleOwner.lifecycleScope.launch { runCatching { api.getCall(callId).body() }.getOrNull()?.let(::applyCallState) }
        fetchSignalBacklogOnce()
        // Starts the camera preview before the call is accepted. In the ringing phase, this is
        // what first creates the transport.
        startLocalVideoPreview()

        val currentStatus = initialStatus ?: if (isIncoming) "incoming" else "calling"
        // An "accepted" argument starts media without waiting for a call-updated event.
        if (currentStatus == "accepted") {
            setupTransport()
            startAcceptedVideoSession(createOffer = !isIncoming)
        }
    }

    /**
     * Once camera and microphone permissions are granted, creates the transport if needed and
     * renders the local camera into localVideoRenderer.
     */
    private fun startLocalVideoPreview() {
        permissionHelper.ensurePermissions(this) {
            // The permission result can arrive after the call ended or the view was destroyed, so
            // the callback re-checks before touching media or views.
            if (!isAdded || terminalStateReached || _binding == null) return@ensurePermissions
            val t = setupTransport()
            Log.d(TAG, "[identity] startLocalVideoPreview() transport=${identity(t)} localVideoRenderer=${identity(binding.localVideoRenderer)}")
            t.startVideo(requireContext().applicationContext, binding.localVideoRenderer)
            setSelfViewVisible(true)
            updateCameraButtonIcon()
            Log.d(TAG, "Local video preview started immediately on screen open")
        }
    }

    /**
     * Incoming calls are declined and outgoing ones cancelled. The screen moves to the terminal
     * state only on a successful response. A failed HTTP status leaves it unchanged, and a thrown
     * error shows a toast.
     */
    private fun cancelOrDecline() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = if (isIncoming) {
                    api.declineCall(callId)
                } else {
                    api.cancelCall(callId)
                }
                if (response.isSuccessful) {
                    renderTerminalState(if (isIncoming) "declined" else "cancelled")
                }
            } catch (_: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Call action failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Picks the request by progress: endCall once the media session has started, otherwise decline
     * or cancel as in cancelOrDecline. The terminal label follows the same choice, so an
     * unanswered outgoing call ends as "cancelled".
     */
    private fun endCurrentCall() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = when {
                    acceptedSessionStarted -> api.endCall(callId)
                    isIncoming -> api.declineCall(callId)
                    else -> api.cancelCall(callId)
                }
                if (response.isSuccessful) {
                    val status = if (acceptedSessionStarted) {
                        "ended"
                    } else if (isIncoming) {
                        "declined"
                    } else {
                        "cancelled"
                    }
                    renderTerminalState(status)
                }
            } catch (_: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "End call failed", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps a server status to the label shown in both the ringing modal and the connected overlay;
     * unknown statuses read "Calling...".
     */
    private fun renderState(status: String, autoDeclinedReason: String? = null) {
        if (_binding == null) return // fragment dismissed or not ready
        val label = when (status) {
            "accepted" -> "Connected"
            "ringing" -> if (isIncoming) "Incoming video call" else "Ringing..."
            "declined" -> if (autoDeclinedReason == "busy") "Busy" else "Call declined"
            "cancelled" -> "Call cancelled"
            "timeout" -> "Call timed out"
            "ended" -> "Call ended"
            "incoming" -> "Incoming video call"
            else -> "Calling..."
        }
        binding.videoCallingModalStatus.text = label
        binding.videoStatusText.text = label

        // everAccepted is a one-way latch. After "accepted", any later status such as "ended"
        // keeps the connected content visible and the modal hidden.
        val showingConnected = everAccepted || status == "accepted"
        if (showingConnected) everAccepted = true

        binding.videoCallingModal.visibility = if (showingConnected) View.GONE else View.VISIBLE
        binding.videoConnectedContent.visibility = if (showingConnected) View.VISIBLE else View.GONE
    }

    /**
     * If a transport already exists, returns it and ignores the reconnect arguments. Otherwise
     * builds a WebRtcTransport from the reconnect server list, or from the repository's default
     * servers. It then wires the callbacks and stores the transport before returning it.
     */
    private fun setupTransport(
        reconnectServers: List<IceServerConfig>? = null,
        reconnectForceRelay: Boolean = false
    ): MediaTransport {
        transport?.let {
            Log.d(TAG, "[identity] setupTransport() reusing existing transport=${identity(it)}")
            return it
        }

        val newTransport = WebRtcTransport(
            reconnectServers ?: IceServerRepository.servers,
            true
        )
        Log.d(TAG, "[identity] setupTransport() creating NEW transport=${identity(newTransport)}")

        // Where WebRTC's native library can't load, the call goes on without media.
        runCatching { newTransport.initialize(requireContext().applicationContext) }
            .onFailure { Log.w(TAG, "WebRTC could not start: ${it.javaClass.simpleName}") }
        // A reconnect server list is also applied as an explicit ICE tier, with relay forcing as
        // requested.
        if (reconnectServers != null) {
            newTransport.applyIceTier(reconnectServers, reconnectForceRelay)
        }

        // Local ICE candidates go to the peer as ICE_CANDIDATE signals. Without a known peerId,
        // the candidate is dropped.
        newTransport.setIceCandidateCallback { candidate, sdpMid, sdpMLineIndex ->
            val targetPeerId = peerId ?: return@setIceCandidateCallback
            viewLifecycleOwner.lifecycleScope.launch {
                sendSignal(
                    "ICE_CANDIDATE",
                    targetPeerId,
                    SignalPayload(candidate = candidate, sdpMid = sdpMid, sdpMLineIndex = sdpMLineIndex)
                )
            }
        }
        // The reported protocol is mapped through toTierDisplayLabel and shown in the view's
        // main-thread scope, provided the view still exists.
        newTransport.setConnectionProtocolCallback { protocol ->
            viewLifecycleOwner.lifecycleScope.launch {
                if (_binding == null) return@launch
                binding.videoProtocolText.text = toTierDisplayLabel(protocol)
                binding.videoProtocolText.visibility = View.VISIBLE
            }
        }
        // Media connectivity changes are forwarded to ConnectionTransportManager together with
        // this call's id.
        newTransport.setConnectionStateCallback { isConnected ->
            ConnectionTransportManager.onMediaConnectionStateChanged(callId, isConnected)
        }

        // Stored before bindActiveCall so that the controller's currentTransport() already returns
        // it.
        transport = newTransport

        // Only the first creation binds the call to ConnectionTransportManager with a controller.
        // A transport built for a reconnect leaves the existing binding in place.
        if (reconnectServers == null) {
            ConnectionTransportManager.bindActiveCall(
                callId = callId,
                controller = buildCallMediaController(),
                isOfferer = !isIncoming
            )
        }
        return newTransport
    }

    /** Controller handed to ConnectionTransportManager; it carries out the switch to Tor media. */
    private fun buildCallMediaController() = CallMediaControllerImpl(this)

    /**
     * At most one disconnect-signal job runs; starting again while it is active does nothing.
     */
    private var disconnectSignalJob: Job? = null

    internal fun startDisconnectSignal() {
        if (disconnectSignalJob?.isActive == true) return
        disconnectSignalJob = viewLifecycleOwner.lifecycleScope.launch {
            transport?.runDisconnectSignal()
        }
    }

    /**
     * Cancelling the job is the only way this screen stops transport.runDisconnectSignal.
     */
    internal fun stopDisconnectSignal() {
        disconnectSignalJob?.cancel()
        disconnectSignalJob = null
    }

    /**
     * Maps a protocol label to a one-based tier name by substring. Branches are checked top to
     * bottom and the first match wins. "TIER0_DIRECT" gives "Tier 1", "HTTP_POLLING" gives "Tier
     * 4" and "TOR" gives "Tier 5". Labels that match nothing are shown unchanged.
     */
    internal fun toTierDisplayLabel(rawLabel: String): String {
        val upper = rawLabel.uppercase()
        return when {
            upper.contains("TIER0") || upper.contains("DIRECT") -> "Tier 1"
            upper.contains("TIER1") || upper.contains("METERED") -> "Tier 2"
            upper.contains("TIER2") || upper.contains("OWN_COTURN") || upper.contains("OWN)") -> "Tier 3"
            upper.contains("TIER3") || upper.contains("HTTP") || upper.contains("POLLING") -> "Tier 4"
            upper.contains("TIER4") || upper.contains("TOR") -> "Tier 5"
            upper.contains("TIER5") || upper.contains("TLS") -> "Tier 6"
            else -> rawLabel
        }
    }

    /**
     * Stores the call in the local database as interrupted, keyed to the signed-in user, with the
     * protocol label currently shown and the current time. With no user id nothing is written, and
     * database errors are swallowed by runCatching.
     */
    internal fun persistInterruptedCallSession() {
        val ownerUserId = sessionManager.currentUserId ?: return
        val protocolLabel = _binding?.videoProtocolText?.text?.toString()
        // Runs on the IO dispatcher in the view's lifecycle scope, unlike the clear operation
        // below.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                AppDatabase.getInstance(requireContext()).interruptedCallDao().set(
                    InterruptedCallEntity(
                        ownerUserId,
                        callId,
                        peerId,
                        peerName,
                        isIncoming,
                        protocolLabel,
                        System.currentTimeMillis()
                    )
                )
            }
        }
    }

    /**
     * Clears the user's interrupted-call record. GlobalScope and the application context keep the
     * delete independent of this fragment's view, and failures are swallowed.
     */
    @OptIn(DelicateCoroutinesApi::class)
    internal fun clearInterruptedCallSession() {
        val ownerUserId = sessionManager.currentUserId ?: return
        val appContext = requireContext().applicationContext
        GlobalScope.launch(Dispatchers.IO) {
            runCatching {
                AppDatabase.getInstance(appContext).interruptedCallDao().clear(ownerUserId)
            }
        }
    }

    /**
     * Confirms a Tor session and key epoch with the peer. It registers a deferred for the session
     * id, sends TOR_MEDIA_ACK, then waits for handleTorMediaAck to complete the deferred. Returns
     * false if no ack arrives within the Tor bootstrap timeout plus 20 seconds.
     */
    internal suspend fun confirmEpochWithPeer(remoteUserId: String, sessionId: String, epoch: Int): Boolean {
        // Registered before the send, so a reply that arrives while sendSignal is suspended finds
        // it. getOrPut reuses a deferred already waiting on the same session.
        val deferred = pendingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }
        sendSignal("TOR_MEDIA_ACK", remoteUserId, SignalPayload(torSessionToken = sessionId, keyEpoch = epoch))
        Log.i(TAG, "[epoch] sent ack, awaiting peer's callId=$callId sessionId=$sessionId epoch=$epoch")
        val acked = withTimeoutOrNull(ConnectionTransportManager.torBootstrapTimeoutMs() + 20_000L) {
            deferred.await()
        } ?: false
        // Removed on both outcomes, so a later wait for the same session starts with a fresh
        // deferred.
        pendingEpochAcks.remove(sessionId)
        if (!acked) {
            Log.w(TAG, "[epoch] timed out waiting for peer ack callId=$callId sessionId=$sessionId epoch=$epoch")
        } else {
            Log.i(TAG, "[epoch] confirmed both sides callId=$callId sessionId=$sessionId epoch=$epoch")
        }
        return acked
    }

    /**
     * Completes the pending wait for the matching session id. The epoch must be present but is
     * only logged. An ack that arrives before its wait is registered is kept, so that wait
     * completes at once.
     */
    private fun handleTorMediaAck(signal: SignalMessage) {
        val payload = signal.payload ?: return
        val sessionId = payload.torSessionToken ?: return
        val epoch = payload.keyEpoch ?: return
        Log.i(TAG, "[epoch] received ack callId=$callId sessionId=$sessionId epoch=$epoch")
        val deferred = pendingEpochAcks.getOrPut(sessionId) { CompletableDeferred() }
        if (deferred.isActive) {
            deferred.complete(true)
        }
    }

    /**
     * Starts the accepted media session after the permission check, and the latches absorb
     * repeated calls. Audio, video, the timer and the foreground service start only the first
     * time. An offer is made only when createOffer is true and none has been started.
     */
    internal fun startAcceptedVideoSession(
        createOffer: Boolean,
        reconnectServers: List<IceServerConfig>? = null,
        reconnectForceRelay: Boolean = false
    ) {
        Log.d(TAG, "startAcceptedVideoSession(createOffer=$createOffer) callId=$callId")
        permissionHelper.ensurePermissions(this) {
            if (!isAdded || terminalStateReached || _binding == null) return@ensurePermissions
            val t = setupTransport(
                reconnectServers = reconnectServers,
                reconnectForceRelay = reconnectForceRelay
            )
            Log.d(TAG, "[identity] accepted transition: transport=${identity(t)} localVideoRenderer=${identity(binding.localVideoRenderer)} remoteVideoRenderer=${identity(binding.remoteVideoRenderer)} acceptedSessionStarted=$acceptedSessionStarted")
            if (!acceptedSessionStarted) {
                acceptedSessionStarted = true
                t.startAudio()
                val am = requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                am?.isSpeakerphoneOn = speakerEnabled
                // The remote renderer is attached here, once per accepted session, next to the
                // local camera.
                t.startVideo(requireContext().applicationContext, binding.localVideoRenderer)
                t.setRemoteVideoRenderer(binding.remoteVideoRenderer)
                updateMicButtonIcon()
                updateCameraButtonIcon()
                updateSpeakerButtonIcon()
                startCallTimer()
                CallForegroundService.start(requireContext().applicationContext)
                Log.d(TAG, "Local audio+video session started")
            }
            if (createOffer && !offerStarted) {
                offerStarted = true
                // Without a peer id the offer is abandoned and offerStarted is reset, so a later
                // call can try again, for example after applyCallState learns the peer.
                val safePeerId = peerId ?: run {
                    offerStarted = false
                    Log.e(TAG, "Cannot create offer - peerId is null")
                    if (isAdded) Toast.makeText(requireContext(), "Peer is unavailable", Toast.LENGTH_SHORT).show()
                    return@ensurePermissions
                }
                // The offer SDP is sent as an OFFER signal from the success callback; a failure is
                // only logged.
                t.createOffer(
                    { sdp ->
                        Log.d(TAG, "Offer created (sdp length=${sdp.length}) - sending to $safePeerId")
                        viewLifecycleOwner.lifecycleScope.launch {
                            sendSignal("OFFER", safePeerId, SignalPayload(sdp = sdp))
                        }
                    },
                    { error ->
                        viewLifecycleOwner.lifecycleScope.launch {
                            Log.e(TAG, "Offer creation failed: $error")
                        }
                    }
                )
            }
        }
    }

    /**
     * Registers this screen's listeners with ConnectionTransportManager. Any listeners it
     * registered before are removed first, so events are not handled twice.
     */
    private fun startRealtimeCallEvents() {
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = ConnectionTransportManager.ControlEventListener { eventName, payload ->
            when (eventName) {
                "call-updated" -> {
                    // Events carry JSON. Unparseable payloads and updates for other calls are
                    // dropped.
                    val updatedCall = runCatching { gson.fromJson(payload, CallSession::class.java) }.getOrNull()
                    if (updatedCall != null && updatedCall.id == callId) {
                        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            applyCallState(updatedCall)
                        }
                    }
                }
                "signal" -> {
                    val signal = runCatching { gson.fromJson(payload, SignalMessage::class.java) }.getOrNull()
                    // Signals for other calls and echoes of this user's own signals are ignored;
                    // the rest are handled on the main thread.
                    if (signal != null && signal.callId == callId && signal.senderId != currentUserId) {
                        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                            handleSignal(signal)
                        }
                    }
                }
            }
        }.also { ConnectionTransportManager.addControlListener(it) }
        serverStateListener?.let { ConnectionTransportManager.removeControlStateListener(it) }
        // Each time the control connection comes back, the signal backlog is fetched again.
        // Signals missed while offline are then replayed through the usual duplicate check.
        val stateListener = fun(connected: Boolean) {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                if (connected) fetchSignalBacklogOnce()
            }
        }
        serverStateListener = stateListener
        ConnectionTransportManager.addControlStateListener(stateListener)
    }

    private fun stopRealtimeCallEvents() {
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = null
        serverStateListener?.let { ConnectionTransportManager.removeControlStateListener(it) }
        serverStateListener = null
    }

    /**
     * Applies a server call update unless the call has already ended. The peer is the other party:
     * with current user "u1", callerId "u1" and calleeId "u2", peerId becomes "u2". If neither id
     * matches, or the user id is unknown, the previous peerId stays.
     */
    internal fun applyCallState(call: CallSession) {
        if (terminalStateReached) return
        Log.d(TAG, "applyCallState status=${call.status} callId=${call.id}")
        peerId = when {
            currentUserId == null -> peerId
            call.callerId == currentUserId -> call.calleeId
            call.calleeId == currentUserId -> call.callerId
            else -> peerId
        }
        // An accepted call gets its transport here, unless resetAndReconnectInFlight is set.
        if (call.status == "accepted" && !resetAndReconnectInFlight) {
            setupTransport()
        }
        renderState(call.status, call.autoDeclinedReason)
        // Terminal statuses end the screen; statuses such as "ringing" only change the label.
        when (call.status) {
            "accepted" -> {
                startAcceptedVideoSession(createOffer = !isIncoming)
            }
            "timeout", "ended", "cancelled", "declined" -> {
                renderTerminalState(call.status, call.autoDeclinedReason)
            }
        }
    }

    /**
     * Pulls this call's stored signals once and passes each one from the peer to handleSignal,
     * which skips ids already processed. Runs when the screen opens and on each control reconnect.
     * A failed status or an exception just leaves things as they are.
     */
    private fun fetchSignalBacklogOnce() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = api.getSignals(callId)
                if (!response.isSuccessful) return@launch
                for (signal in response.body().orEmpty()) {
                    if (signal.senderId != currentUserId) {
                        handleSignal(signal)
                    }
                }
            } catch (_: Exception) {
                // Best-effort reconciliation only; realtime signals remain the primary path.
            }
        }
    }

    /**
     * Resolves the relay server for this call's Tor media, falling back to
     * this device's own base URL. The result is cached after the first lookup.
     */
    private suspend fun resolveRelayBaseUrl(): String {
        // Only a non-blank relay URL from the server is used. An error, a missing body or a blank
        // value falls back to RetrofitClient's base URL. Either result is cached for the rest of
        // this fragment's life.
        relayBaseUrlCache?.let { return it }
        val ownBaseUrl = RetrofitClient.baseUrl()

        val resolved = try {
            api.getCallRelay(callId).body()?.relayBaseUrl?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Log.w(TAG, "[relay] could not resolve relay server for callId=$callId (${e.javaClass.simpleName}) - using own base URL")
            null
        } ?: ownBaseUrl

        relayBaseUrlCache = resolved
        if (resolved != ownBaseUrl) {
            Log.i(TAG, "[relay] callId=$callId media relay pinned to $resolved (own=$ownBaseUrl)")
        }
        return resolved
    }
    private var relayBaseUrlCache: String? = null

    /**
     * Replaces any running Tor audio engine and waits for the new one to report ready. Returns
     * false in four cases: no auth token, the peer is unavailable, the engine ends before ready,
     * or the bootstrap timeout passes.
     */
    internal suspend fun startTorAudioEngine(sessionToken: String, sessionKey: ByteArray, epoch: Int): Boolean {
        torAudioEngine?.stop()

        val authToken = sessionManager.authToken ?: return false
        val ready = kotlinx.coroutines.CompletableDeferred<Boolean>()
        // Credentials go to the engine as a query-style string that combines the auth token, call
        // id and session token.
        val credentials = "token=$authToken&callId=$callId&sessionToken=$sessionToken"
        val relayBaseUrl = resolveRelayBaseUrl()

        val listener = VideoTorAudioEngineListener(ready, this)

        // Stored before start so that stop, mute and gain calls reach it. It stays stored even if
        // readiness then fails.
        val engine = TorAudioEngine(relayBaseUrl, credentials, sessionKey, epoch, callId, listener)
        torAudioEngine = engine

        val audioManager = requireContext().getSystemService(AudioManager::class.java)
        // Voice-communication mode and the current speaker choice are set before the engine
        // starts.
        if (audioManager?.mode != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        audioManager?.isSpeakerphoneOn = speakerEnabled

        engine.start()

        return withTimeoutOrNull(ConnectionTransportManager.torBootstrapTimeoutMs()) { ready.await() } ?: false
    }

    /**
     * Shows the Tor video views and starts the Tor video engine once both the
     * remote and the local preview surfaces are available.
     */
    internal suspend fun startTorVideoEngine(sessionToken: String, sessionKey: ByteArray, epoch: Int) {
        // The relay lookup may suspend, so the fragment and view are checked again after it
        // returns.
        val relayBaseUrl = resolveRelayBaseUrl()
        if (!isAdded || _binding == null) return
        val authToken = sessionManager.authToken ?: return

        val remoteSurface = binding.torVideoRenderer
        val localSurface = binding.torLocalPreviewRenderer
        // The Tor renderers take the place of the WebRTC remote renderer in the layout.
        remoteSurface.visibility = View.VISIBLE
        binding.torLocalPreviewFrame.visibility = View.VISIBLE
        binding.remoteVideoRenderer.visibility = View.GONE
        binding.torVideoQualityText.visibility = View.VISIBLE

        // Builds and starts the engine once both surfaces exist. The local preview gets the
        // rotated transform, the remote video the unrotated one.
        fun startWithSurfaces(remoteOutput: Surface, localOutput: Surface) {
            ensureLaidOutThenApply(remoteSurface, needsRotation = false)
            ensureLaidOutThenApply(localSurface, needsRotation = true)
            val credentials = "token=$authToken&callId=$callId&sessionToken=$sessionToken"
            val listener = TorVideoEngineListener(this@VideoCallScreenFragment)
            torVideoEngine = TorVideoEngine(
                relayBaseUrl,
                credentials,
                sessionKey,
                requireContext().applicationContext,
                viewLifecycleOwner,
                remoteOutput,
                localOutput,
                epoch,
                callId,
                listener
            ).also { it.cameraEnabled = cameraEnabled; it.start() }
        }

        // Calls onReady at once with a new Surface if the TextureView already has its
        // SurfaceTexture. Otherwise it calls it when the texture becomes available. Setting the
        // listener replaces any listener set before.
        fun awaitSurface(view: TextureView, onReady: (Surface) -> Unit) {
            if (view.isAvailable) {
                onReady(Surface(view.surfaceTexture))
            } else {
                view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                        onReady(Surface(st))
                    }
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) = Unit
                    // Returning true lets the TextureView release the SurfaceTexture itself when
                    // it is destroyed.
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
                }
            }
        }

        // Wait for the remote surface first, then for the local preview surface.
        awaitSurface(remoteSurface) { remoteOutput ->
            awaitSurface(localSurface) { localOutput ->
                startWithSurfaces(remoteOutput, localOutput)
            }
        }
    }

    /**
     * Applies the fit transform now if the view already has a size. Otherwise it applies it after
     * the first layout that gives a non-zero width and height, and the listener removes itself at
     * that point.
     */
    private fun ensureLaidOutThenApply(textureView: TextureView, needsRotation: Boolean) {
        if (textureView.width > 0 && textureView.height > 0) {
            applyTorVideoAspectTransform(textureView, needsRotation)
        } else {
            textureView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (textureView.width <= 0 || textureView.height <= 0) return
                    textureView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    applyTorVideoAspectTransform(textureView, needsRotation)
                }
            })
        }
    }

    // Fits the fixed 360x640 Tor video frame into the view, rotating it by
    // 270 degrees when needed.
    internal fun applyTorVideoAspectTransform(textureView: TextureView, needsRotation: Boolean) {
        val surfaceWidth = textureView.width
        val surfaceHeight = textureView.height
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return
        // Rotated views treat the frame as 640x360 so that after the 270 degree turn it stands 360
        // wide and 640 tall. On a 1080x1920 view, setScale makes the content 640x360 px, the
        // rotation turns it to 360x640, and fitScale min(3, 3) = 3 brings it to 1080x1920.
        val videoWidth = if (needsRotation) 640f else 360f
        val videoHeight = if (needsRotation) 360f else 640f
        val fitMatrix = Matrix().apply {
            // Start from a stretch-to-fill, then add rotation if any,
            // then uniformly shrink to fit (letterbox) rather than crop.
            setScale(videoWidth / surfaceWidth, videoHeight / surfaceHeight, surfaceWidth / 2f, surfaceHeight / 2f)
            if (needsRotation) {
                postRotate(270f, surfaceWidth / 2f, surfaceHeight / 2f)
            }
            // fitScale always uses the portrait 360x640 frame. Without rotation on a 1080x1080
            // view, setScale gives (0.333, 0.593) and fitScale is min(3, 1.6875) = 1.6875. The
            // content ends up 607.5x1080, keeping 9:16 with bars at the sides.
            val fitScale = minOf(surfaceWidth / 360f, surfaceHeight / 640f)
            postScale(fitScale, fitScale, surfaceWidth / 2f, surfaceHeight / 2f)
        }
        textureView.setTransform(fitMatrix)
    }

    /**
     * Stops Tor video and, while the view exists, switches the layout back to the WebRTC remote
     * renderer.
     */
    private fun stopTorVideoEngine() {
        torVideoEngine?.stop()
        torVideoEngine = null
        if (isAdded && _binding != null) {
            binding.torVideoRenderer.visibility = View.GONE
            binding.torLocalPreviewFrame.visibility = View.GONE
            binding.torVideoQualityText.visibility = View.GONE
            binding.remoteVideoRenderer.visibility = View.VISIBLE
        }
    }

    /**
     * Handles the peer's Tor session proposal. It is adopted only if no session is held or the
     * peer's id sorts before the held one. For example, holding "b" and receiving "a" adopts it,
     * while holding "a" and receiving "b" ignores it. If media is already running, it is torn down
     * and restarted on the new key after an ack exchange.
     */
    private fun handleTorMediaReady(signal: SignalMessage) {
        val payload = signal.payload ?: return
        val peerSessionId = payload.torSessionToken ?: return
        val peerKeyBase64 = payload.torSessionKeyBase64 ?: return
        val peerEpoch = payload.keyEpoch ?: return
        val localSessionId = torSessionToken
        Log.i(TAG, "[epoch] received proposal callId=$callId peerSessionId=$peerSessionId peerEpoch=$peerEpoch localSessionId=$localSessionId localEpoch=$torKeyEpoch")
        // Both sides adopt the proposal with the smaller session id.
        if (localSessionId != null && localSessionId <= peerSessionId) return
        torSessionToken = peerSessionId
        torSessionKey = CallMediaCrypto.keyFromBase64(peerKeyBase64)
        torKeyEpoch = peerEpoch
        Log.i(TAG, "[epoch] adopting peer proposal callId=$callId sessionId=$peerSessionId epoch=$peerEpoch fingerprint=${CallMediaCrypto.fingerprint(torSessionKey!!)}")
        // With neither WebRTC nor Tor audio running, the new key is only stored for withTorTier to
        // read.
        if (torAudioEngine == null && transport == null) return
        // Restart order: close WebRTC and all Tor engines, hide the self view and the remote
        // renderer, and wait for Tor for the bootstrap timeout plus 10 s. Then confirm the epoch
        // with the peer and start audio, followed by video if audio becomes ready.
        viewLifecycleOwner.lifecycleScope.launch {
            transport?.close()
            transport = null
            torAudioEngine?.stop()
            torAudioEngine = null
            torVideoEngine?.stop()
            torVideoEngine = null
            if (isAdded && _binding != null) {
                setSelfViewVisible(false)
                binding.remoteVideoRenderer.visibility = View.GONE
            }
            val ready = withTimeoutOrNull(ConnectionTransportManager.torBootstrapTimeoutMs() + 10_000) {
                awaitTorReady()
            }
            if (ready != true || !isAdded) return@launch
            val remoteUserId = peerId ?: return@launch
            if (!confirmEpochWithPeer(remoteUserId, peerSessionId, peerEpoch)) {
                Log.w(TAG, "[epoch] peer did not confirm (adopted-proposal path) callId=$callId sessionId=$peerSessionId epoch=$peerEpoch")
                return@launch
            }
            // Each engine gets a key freshly decoded from the proposal, not the shared
            // torSessionKey.
            if (!startTorAudioEngine(peerSessionId, CallMediaCrypto.keyFromBase64(peerKeyBase64), peerEpoch)) return@launch
            startTorVideoEngine(peerSessionId, CallMediaCrypto.keyFromBase64(peerKeyBase64), peerEpoch)
            if (isAdded && _binding != null) {
                binding.videoProtocolText.text = toTierDisplayLabel("TOR")
                binding.videoProtocolText.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Entry point for every incoming signal, from realtime events and from the backlog. Tor
     * signals are handled first. SDP and ICE signals need a transport and are checked against
     * processed ids before being applied.
     */
    internal suspend fun handleSignal(signal: SignalMessage) {
        // Tor media signals do not need the WebRTC transport, so they are
        // handled before the transport check below.
        if (signal.type.uppercase() == "TOR_MEDIA_READY") {
            // TOR_MEDIA_READY has its own duplicate check, so a replayed proposal does not restart
            // Tor media a second time.
            val alreadyProcessed = signalMutex.withLock {
                if (signal.id in processedSignalIds) true else {
                    processedSignalIds += signal.id
                    if (processedSignalIds.size > 250) processedSignalIds.remove(processedSignalIds.first())
                    false
                }
            }
            if (alreadyProcessed) return
            handleTorMediaReady(signal)
            return
        }
        // Acks skip the duplicate check; handleTorMediaAck only completes a wait that is still
        // active.
        if (signal.type.uppercase() == "TOR_MEDIA_ACK") {
            handleTorMediaAck(signal)
            return
        }
        // Without a transport the signal cannot be applied yet.
        val currentTransport = transport ?: run {
            // The signal is not recorded as processed, so a later backlog fetch can deliver and
            // apply it.
            Log.w(TAG, "handleSignal: transport not ready yet, will retry - type=${signal.type} id=${signal.id}")
            return
        }
        Log.d(TAG, "handleSignal type=${signal.type} from=${signal.senderId}")
        // The id is marked as processed before the signal is applied, so the same id arriving by
        // the other path is dropped even if applying fails.
        val isDuplicate = signalMutex.withLock {
            if (signal.id in processedSignalIds) true else {
                processedSignalIds += signal.id
                // Keep the recent-signal window bounded for long-lived calls.
                if (processedSignalIds.size > 250) processedSignalIds.remove(processedSignalIds.first())
                false
            }
        }
        if (isDuplicate) return
        when (signal.type.uppercase()) {
            "OFFER" -> {
                // The answer goes to the known peer, or to the offer's sender when no peer id is
                // known yet.
                val targetPeerId = peerId ?: signal.senderId
                val sdp = signal.payload?.sdp ?: return
                Log.d(TAG, "Applying remote offer (sdp length=${sdp.length})")
                Log.d(TAG, "[identity] OFFER received transport=${identity(currentTransport)} localVideoRenderer=${identity(_binding?.localVideoRenderer)}")
                // Answer creation starts only in the callback, after the remote offer is applied.
                // The answer SDP is then sent as an ANSWER signal, and a failure is only logged.
                currentTransport.handleRemoteDescription(sdp, "offer") {
                    Log.d(TAG, "Remote offer applied - creating answer")
                    currentTransport.createAnswer(
                        { answerSdp ->
                            Log.d(TAG, "Answer created (sdp length=${answerSdp.length}) - sending to $targetPeerId")
                            viewLifecycleOwner.lifecycleScope.launch {
                                sendSignal("ANSWER", targetPeerId, SignalPayload(sdp = answerSdp))
                            }
                        },
                        { error ->
                            viewLifecycleOwner.lifecycleScope.launch {
                                Log.e(TAG, "Answer creation failed: $error")
                            }
                        }
                    )
                }
            }
            "ANSWER" -> {
                val sdp = signal.payload?.sdp ?: return
                Log.d(TAG, "Applying remote answer (sdp length=${sdp.length})")
                Log.d(TAG, "[identity] ANSWER received transport=${identity(currentTransport)} localVideoRenderer=${identity(_binding?.localVideoRenderer)}")
                currentTransport.handleRemoteDescription(sdp, "answer")
            }
            "ICE_CANDIDATE" -> {
                val payload = signal.payload ?: return
                val candidate = payload.candidate ?: return
                // sdpMid and sdpMLineIndex are passed through as received, even when null. A
                // payload without a candidate string is ignored.
                currentTransport.addRemoteIceCandidate(candidate, payload.sdpMid, payload.sdpMLineIndex)
            }
        }
    }

    /**
     * Posts one signal for this call. Failures are logged and dropped, so callers never see an
     * exception and nothing is retried here.
     */
    internal suspend fun sendSignal(type: String, receiverId: String, payload: SignalPayload) {
        try {
            api.sendSignal(callId, SignalRequest(type, payload, receiverId))
        } catch (e: Exception) {
            Log.w(TAG, "sendSignal($type) failed: ${e::class.java.simpleName}: ${e.message}")
        }
    }

    /**
     * Shows the peer's photo over the initial if one is found. The locally stored user list is
     * tried first, then the server's user list. The path is appended to the base URL with its
     * trailing slashes removed, loaded through ImageCache and drawn as a circle.
     */
    private fun loadPeerAvatarPhoto() {
        val userId = peerId ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val localAvatarPath = UsersLocalStore.load(requireContext(), sessionManager.currentUserId)
                    .firstOrNull { it.id == userId }?.avatarPath
                val avatarPath = if (!localAvatarPath.isNullOrBlank()) {
                    localAvatarPath
                } else {
                    api.getUsers().body().orEmpty().firstOrNull { it.id == userId }?.avatarPath
                }
                if (!isAdded || avatarPath.isNullOrBlank() || _binding == null) return@launch

                val url = RetrofitClient.baseUrl().trimEnd('/') + avatarPath
                val bitmap = ImageCache.load(requireContext(), url)
                if (!isAdded || bitmap == null || _binding == null) return@launch

                val rounded = RoundedBitmapDrawableFactory.create(resources, bitmap)
                rounded.isCircular = true
                binding.videoCallingModalAvatarPhoto.setImageDrawable(rounded)
                binding.videoCallingModalAvatarPhoto.visibility = View.VISIBLE
            } catch (_: Exception) {
                // The photo is optional; the initial stays visible on failure.
            }
        }
    }

    private fun updateMicButtonIcon() {
        if (_binding == null) return
        binding.videoMicToggleButton.setImageResource(
            if (micEnabled) R.drawable.ic_mic else R.drawable.ic_mic_off
        )
    }

    private fun updateCameraButtonIcon() {
        if (_binding == null) return
        binding.videoCameraToggleButton.setImageResource(
            if (cameraEnabled) R.drawable.ic_videocam else R.drawable.ic_videocam_off
        )
    }

    /**
     * The speaker state changes both the icon and the button background.
     */
    private fun updateSpeakerButtonIcon() {
        if (_binding == null) return
        binding.videoSpeakerToggleButton.setImageResource(
            if (speakerEnabled) R.drawable.ic_speaker else R.drawable.ic_phone
        )
        binding.videoSpeakerToggleButton.setBackgroundResource(
            if (speakerEnabled) R.drawable.circle_button_green_light else R.drawable.circle_button_gray_light
        )
    }

    /**
     * Starts once per screen; later calls return while a timer job exists.
     */
    private fun startCallTimer() {
        if (callTimerJob != null) return
        callAcceptedAtMs = System.currentTimeMillis()
        if (_binding != null) binding.videoTimerText.visibility = View.VISIBLE
        callTimerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                if (_binding != null) {
                    // Whole seconds since acceptance, shown as minutes and seconds: 125 s gives
                    // "02:05". Minutes do not roll over into hours, so 3725 s reads "62:05".
                    val elapsed = (System.currentTimeMillis() - callAcceptedAtMs) / 1000
                    binding.videoTimerText.text = String.format("%02d:%02d", elapsed / 60, elapsed % 60)
                }
                delay(1000)
            }
        }
    }

    /**
     * Cancels the ticker, blanks and hides the label, and clears callTimerJob.
     */
    private fun stopCallTimer() {
        callTimerJob?.cancel()
        callTimerJob = null
        if (_binding != null) {
            binding.videoTimerText.text = ""
            binding.videoTimerText.visibility = View.GONE
        }
    }

    /**
     * Ends the screen exactly once. It detaches the listeners, unbinds the call, shows the final
     * label and stops the timer. It then releases WebRTC and Tor media and stops the foreground
     * service before the delayed navigation back.
     */
    internal fun renderTerminalState(status: String, autoDeclinedReason: String? = null) {
        if (terminalStateReached) return
        Log.d(TAG, "renderTerminalState status=$status callId=$callId")
        // Set first, so a repeated call returns at once and the loops that check the flag stop.
        terminalStateReached = true
        stopRealtimeCallEvents()
        ConnectionTransportManager.unbindActiveCall()
        renderState(status, autoDeclinedReason)
        stopCallTimer()
        transport?.close()
        transport = null
        torAudioEngine?.stop()
        torAudioEngine = null
        torVideoEngine?.stop()
        torVideoEngine = null
        context?.applicationContext?.let { CallForegroundService.stop(it) }
        // Return to the users screen after a short moment so the final state
        // remains visible.
        if (isAdded) {
            viewLifecycleOwner.lifecycleScope.launch {
                delay(1_200)
                if (isAdded) {
                    Log.d(TAG, "Navigating back to users screen after terminal state")
                    (requireActivity() as MainActivity).showUsersScreen()
                    dismiss()
                } else {
                    Log.w(TAG, "Fragment no longer added after terminal-state delay - cannot navigate back automatically")
                }
            }
        }
    }

    /**
     * Wires the window, rotation, fullscreen and slider controls, then applies the initial
     * presentation and starts the audio meters.
     */
    private fun setUpVideoPresentationControls() {
        binding.videoRotateButton.setOnClickListener {
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            if (ButtonPressEffect.tap(it)) {
                it.playSoundEffect(SoundEffectConstants.CLICK)
                videoWindowPortrait = !videoWindowPortrait
                applyVideoPresentationMode()
            }
        }
        binding.videoRotateIncomingButton.setOnClickListener {
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            if (ButtonPressEffect.tap(it)) {
                it.playSoundEffect(SoundEffectConstants.CLICK)
                // Turns the remote video by a quarter turn per tap; 270 + 90 wraps to 0.
                incomingRotationDegrees = (incomingRotationDegrees + 90f) % 360f
                applyIncomingRotation()
            }
        }
        binding.videoFullscreenButton.setOnClickListener {
            if (MainActivity.recentConfigChange()) return@setOnClickListener
            if (ButtonPressEffect.tap(it)) {
                it.playSoundEffect(SoundEffectConstants.CLICK)
                compactVideoMode = !compactVideoMode
                applyVideoPresentationMode()
            }
        }
        binding.videoMicGainSeekBar.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                if (_binding == null) return
                binding.videoMicGainValueText.text = "$progress%"
                if (fromUser) {
                    // Slider percent becomes a gain fraction for both the WebRTC and Tor
                    // microphones: 75 gives 0.75. Programmatic progress changes only update the
                    // label.
                    val fraction = progress / 100.0
                    transport?.setMicGain(fraction)
                    torAudioEngine?.setMicGain(fraction)
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) = Unit
        })
        binding.videoIncomingVolumeSeekBar.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                if (_binding == null) return
                binding.videoIncomingVolumeValueText.text = "$progress%"
                if (fromUser) {
                    val fraction = progress / 100.0
                    val audioManager =
                        requireContext().getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    val maxVolume =
                        audioManager?.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    if (audioManager != null && maxVolume != null) {
                        // The fraction is mapped onto the voice-call stream's index range and
                        // truncated: with a maximum of 7, 50% gives index 3. Tor playback gets the
                        // same fraction as its own gain.
                        val index = (maxVolume * fraction).toInt().coerceIn(0, maxVolume)
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, index, 0)
                    }
                    torAudioEngine?.setPlaybackGain(fraction)
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) = Unit
        })
        // Both WebRTC renderers letterbox the video and do not crop it.
        binding.remoteVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        binding.localVideoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        applyVideoPresentationMode()
        applyIncomingRotation()
        startAudioMeters()
    }

    /**
     * Rotates both remote renderers by incomingRotationDegrees. After an odd number of quarter
     * turns the visible image has width and height swapped, so it is scaled to fit the frame. A
     * 1080x1440 renderer in a 1080x1440 frame at 90 degrees gets min(1080/1440, 1440/1080) = 0.75.
     * Until the views are laid out, the scale stays 1.
     */
    private fun applyIncomingRotation() {
        if (_binding == null) return
        val frame = binding.videoWindowFrame
        for (video in listOf(binding.remoteVideoRenderer, binding.torVideoRenderer)) {
            video.rotation = incomingRotationDegrees
            val swapped = Math.round(incomingRotationDegrees / 90f) % 2 != 0
            val sourceWidth = video.width.toFloat()
            val sourceHeight = video.height.toFloat()
            val frameWidth = frame.width.toFloat()
            val frameHeight = frame.height.toFloat()
            val scale = if (swapped && sourceWidth > 0f && sourceHeight > 0f && frameWidth > 0f && frameHeight > 0f) {
                // After a 90 or 270 degree turn the renderer's layout bounds
                // are still their original size; scale the bounds so the visible
                // rotated image fits the same calling window.
                minOf(frameWidth / sourceHeight, frameHeight / sourceWidth)
            } else {
                1f
            }
            video.scaleX = scale
            video.scaleY = scale
        }
    }

    /**
     * Sizes the video window. In compact mode the height is 4:3 of the width in portrait or 9:16
     * in landscape, capped at 55% of the screen height. On a 2400 px screen, a 1080 px wide window
     * gets 1440 capped to 1320, or 607 in landscape. Fullscreen fills the parent.
     */
    private fun applyVideoPresentationMode() {
        if (_binding == null) return
        val frame = binding.videoWindowFrame
        val params = frame.layoutParams as FrameLayout.LayoutParams
        if (compactVideoMode) {
            val metrics = resources.displayMetrics
            val width = if (frame.width > 0) frame.width else metrics.widthPixels
            val preferredHeight = if (videoWindowPortrait) width * 4 / 3 else width * 9 / 16
            val cappedHeight = (metrics.heightPixels * 0.55f).toInt()
            params.height = preferredHeight.coerceAtMost(cappedHeight)
            params.topMargin = 0
        } else {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT
            params.topMargin = 0
        }
        frame.layoutParams = params
        binding.videoSlidersGroup.visibility = if (compactVideoMode) View.VISIBLE else View.GONE
        binding.videoRotateButton.visibility = if (compactVideoMode) View.VISIBLE else View.GONE
        binding.videoFullscreenButton.setImageResource(
            if (compactVideoMode) R.drawable.ic_fullscreen else R.drawable.ic_fullscreen_exit
        )
        binding.videoFullscreenButton.contentDescription =
            if (compactVideoMode) "Fullscreen" else "Back to compact video"
        // Rotation scaling depends on the frame's new size, so it is applied again after the
        // layout pass that the new params trigger.
        frame.post { applyIncomingRotation() }
    }

    /**
     * Polls audio levels every 300 ms while the call is running. The meters update only once media
     * is accepted and the sliders are showing in compact mode.
     */
    private fun startAudioMeters() {
        if (audioMeterJob?.isActive == true) return
        audioMeterJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive && !terminalStateReached) {
                delay(300)
                // Skipped rounds still wait out the delay at the loop top, so idle polling also
                // runs every 300 ms.
                val activeTransport = transport ?: continue
                if (!acceptedSessionStarted || terminalStateReached || _binding == null) continue
                if (!compactVideoMode || binding.videoSlidersGroup.visibility != View.VISIBLE) continue
                // The level callback may arrive off the main thread; views are
                // only updated on the main thread.
                activeTransport.fetchAudioLevels { local, remote ->
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                        if (_binding == null) return@launch
                        updateAudioMeters(local, remote)
                    }
                }
            }
        }
    }

    internal fun setSelfViewVisible(visible: Boolean) {
        if (_binding == null) return
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.localVideoRenderer.visibility = visibility
        binding.videoSelfViewFrame.visibility = visibility
    }

    /**
     * Sizes a meter bar as a fraction of its parent track, clamped to 0..1: a 400 px track at 0.3
     * gives 120 px. Nothing happens before the track is laid out or when the parent is not a View.
     */
    internal fun setMeterWidth(bar: View, fraction: Double) {
        val track = bar.parent as? View ?: return
        val width = track.width
        if (width <= 0) return
        val params = bar.layoutParams
        params.width = (width * fraction.coerceIn(0.0, 1.0)).toInt()
        bar.layoutParams = params
    }

    private var callHeartbeatJob: Job? = null

    /**
     * Calls the heartbeat endpoint every 15 seconds until the call ends or the view scope is
     * cancelled; only one loop runs.
     */
    private fun startCallHeartbeat() {
        if (callHeartbeatJob?.isActive == true) return
        callHeartbeatJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive && !terminalStateReached) {
                try {
                    api.heartbeatCall(callId)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // A missed heartbeat is retried on the next tick.
                }
                delay(15_000L)
            }
        }
    }

    /**
     * The view-bound loops always stop here. Media is released only on final cleanup; otherwise
     * the transport and engines stay in their fields across view recreation.
     */
    override fun onDestroyView() {
        callHeartbeatJob?.cancel()
        callHeartbeatJob = null
        audioMeterJob?.cancel()
        audioMeterJob = null
        // Final means the fragment is being removed, its activity is finishing or being recreated,
        // or the call already reached a terminal state.
        val finalCleanup = isRemoving || terminalStateReached ||
            activity?.isFinishing == true || activity?.isChangingConfigurations == true

        runCatching {
            requireActivity().requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        if (finalCleanup) {
            // Media is only released when the fragment or its activity is
            // going away or the call has ended; a view recreation alone
            // keeps the ongoing call's transport.
            stopRealtimeCallEvents()
            ConnectionTransportManager.unbindActiveCall()
            stopCallTimer()
            transport?.close()
            transport = null
            torAudioEngine?.stop()
            torAudioEngine = null
            torVideoEngine?.stop()
            torVideoEngine = null
            context?.applicationContext?.let { CallForegroundService.stop(it) }
            terminalStateReached = true
            acceptedSessionStarted = false
            offerStarted = false
        }
        super.onDestroyView()
        _binding = null
    }

    companion object {
        /** Compact object identity for diagnostic logs. */
        private fun identity(value: Any?): String =
            if (value == null) "null" else "${value.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(value))}"

        private const val TAG = "VideoCallScreenFragment"
        private const val ARG_CALL_ID = "call_id"
        private const val ARG_IS_INCOMING = "is_incoming"
        private const val ARG_INITIAL_STATUS = "initial_status"
        private const val ARG_PEER_NAME = "peer_name"
        private const val ARG_PEER_ID = "peer_id"
        private const val STATE_EVER_ACCEPTED = "ever_accepted"

        /**
         * Builds the fragment with its call arguments, which onCreate reads back. initialStatus,
         * peerName and peerId may be null.
         */
        fun newInstance(
            callId: String,
            isIncoming: Boolean,
            initialStatus: String? = null,
            peerName: String? = null,
            peerId: String? = null
        ): VideoCallScreenFragment =
            VideoCallScreenFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CALL_ID, callId)
                    putBoolean(ARG_IS_INCOMING, isIncoming)
                    putString(ARG_INITIAL_STATUS, initialStatus)
                    putString(ARG_PEER_NAME, peerName)
                    putString(ARG_PEER_ID, peerId)
                }
            }
    }
}
