/*
 * Runs one peer-to-peer WebRTC call for the MediaTransport interface: audio always, and camera
 * video when videoEnabled is set. initialize() builds the factory, EGL context and PeerConnection
 * and attaches a local audio track; startVideo() adds camera capture; offers, answers, remote
 * descriptions and ICE candidates are passed to and from the signaling layer as strings through
 * callbacks. restartIce(), applyIceTier() and recreatePeerConnection() are successive recovery
 * steps, and close() releases everything and restores the saved audio settings. Every call that
 * goes through peerConnection returns early or does nothing until initialize() has run, and
 * close() ends the object's life for good.
 */
package com.dravelix.app.domain

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dravelix.app.CrashRecorder
import com.dravelix.app.util.WebRtcTextureViewRenderer

import kotlinx.coroutines.delay

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRTC-based MediaTransport implementation
 * Provides peer-to-peer audio/video with automatic NAT traversal
 */
class WebRtcTransport(
    private val iceServers: List<IceServerConfig>,
    private val videoEnabled: Boolean = false
) : MediaTransport {
    private val tag = "WebRtcTransport"
    /**
     * Main-thread handler; stats callbacks arrive off the main thread, and protocol-detection
     * retries are posted here with a delay.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Either taken from WebRtcFactoryPool (audio-only) or built here with video codecs; close()
     * disposes it and hands it back to the pool.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * Replaced by recreatePeerConnection(), so every callback reads this field again at call time
     * instead of holding a reference.
     */
    private var peerConnection: PeerConnection? = null
    private var localAudioTrack: AudioTrack? = null
    private var localAudioSource: AudioSource? = null
    private var remoteAudioTrack: AudioTrack? = null
    private var localMediaStream: MediaStream? = null
    /**
     * True once the local audio track has been added to the current PeerConnection; reset when a
     * new connection is built so the track is added again exactly once.
     */
    private var localAudioSenderAdded = false
    private var localVideoSenderAdded = false
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var eglBase: EglBase? = null
    private var localRenderer: WebRtcTextureViewRenderer? = null
    private var remoteRenderer: WebRtcTextureViewRenderer? = null
    private var localRendererInitialized = false
    private var remoteRendererInitialized = false
    /**
     * Drives mirroring of the local preview; set by camera selection and by each completed camera
     * switch.
     */
    private var usingFrontCamera = true
    /**
     * Receives (sdp, sdpMid, sdpMLineIndex) for every locally gathered ICE candidate.
     */
    private var iceCandidateCallback: ((String, String?, Int?) -> Unit)? = null
    private var connectionProtocolCallback: ((String) -> Unit)? = null
    private var connectionStateCallback: ((Boolean) -> Unit)? = null
    /**
     * Captured on the first startAudio() only, so repeated starts never overwrite the original
     * value; close() restores it.
     */
    private var previousSpeakerphoneState: Boolean? = null
    private var previousMode: Int? = null
    /**
     * The desired* flags record what the caller asked for even before a track exists, so tracks
     * created or attached later start in that state.
     */
    private var desiredLocalAudioEnabled = true
    private var desiredLocalVideoEnabled = true
    private var desiredRemoteAudioEnabled = true
    /**
     * Makes the DIRECT/RELAY report fire once per connection; cleared when the connection is
     * recreated or closed.
     */
    private var protocolReported = false
    /**
     * Guards initialize() against a second run on the same instance; cleared by close().
     */
    private var initialized = false
    // Set once by close(); close(), restartIce(), applyIceTier() and
    // recreatePeerConnection() check it and refuse to work on a closed transport.
    @Volatile private var closed = false

    // ICE tier configuration
    private var currentIceServers: List<IceServerConfig> = iceServers
    /**
     * Last forceRelay value that was applied, kept together with currentIceServers.
     */
    private var currentForceRelay: Boolean = false

    // Audio routing/telecom
    private var audioManager: AudioManager? = null

    override fun setConnectionStateCallback(callback: (Boolean) -> Unit) {
        connectionStateCallback = callback
    }

    /**
     * Builds a log label from the class name and identity hash, for example
     * "PeerConnection@1b2c3d", so logs can show whether two calls touched the same object; null
     * prints as "null".
     */
    private fun id(obj: Any?): String =
        if (obj == null) "null" else "${obj.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(obj))}"

    /**
     * Turns each IceServerConfig into a WebRTC IceServer, adding username and password only when
     * they are non-null.
     */
    private fun buildRtcConfiguration(servers: List<IceServerConfig>, forceRelay: Boolean): PeerConnection.RTCConfiguration {
        val iceServerList = servers.map { config ->
            val builder = PeerConnection.IceServer.builder(config.urls)
            config.username?.let { builder.setUsername(it) }
            config.credential?.let { builder.setPassword(it) }
            builder.createIceServer()
        }

        val rtcConfig = PeerConnection.RTCConfiguration(iceServerList)
        // RELAY limits candidates to TURN relays; ALL also allows host and server-reflexive
        // routes.
        rtcConfig.iceTransportsType = if (forceRelay)
            PeerConnection.IceTransportsType.RELAY
        else
            PeerConnection.IceTransportsType.ALL

        return rtcConfig
    }

    /**
     * A fresh observer is built for each PeerConnection; it writes into this transport's shared
     * fields, so a recreated connection feeds the same state.
     */
    private fun buildObserver() = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}

        // ICE state is only logged; the caller learns about connectivity through
        // onConnectionChange.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            Log.d(tag, "ICE connection state: $newState")
            if (newState == PeerConnection.IceConnectionState.FAILED) {
                Log.w(tag, "ICE connection FAILED - no viable route to peer (check TURN/NAT)")
            }
        }

        override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            Log.d(tag, "Peer connection state: $newState")
            when (newState) {
                // Protocol detection is started on the first CONNECTED; the connection callback is
                // invoked on every CONNECTED, including reconnects.
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    if (!protocolReported) {
                        detectAndReportProtocol()
                    }
                    connectionStateCallback?.invoke(true)
                }
                // Both FAILED and DISCONNECTED report false, so the caller cannot tell a temporary
                // drop from a hard failure through this callback.
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.DISCONNECTED -> connectionStateCallback?.invoke(false)
                else -> {}
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
        // A null candidate is logged but not forwarded.
        override fun onIceCandidate(candidate: IceCandidate?) {
            Log.d(tag, "ICE candidate gathered: ${candidate?.sdpMid} ${candidate?.sdpMLineIndex} ${candidate?.sdp}")
            candidate?.let {
                iceCandidateCallback?.invoke(it.sdp, it.sdpMid, it.sdpMLineIndex)
            }
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}

        // Remote audio and video tracks are picked up from the RtpReceiver handed to onAddTrack.
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            // Tracks of any other kind are ignored.
            val track = receiver?.track()
            when (track) {
                is AudioTrack -> {
                    remoteAudioTrack = track
                    // Applies the remembered remote-audio choice, so setRemoteAudioEnabled(false)
                    // made before the track arrived still holds.
                    track.setEnabled(desiredRemoteAudioEnabled)
                    Log.d(tag, "Remote audio track attached, enabled=$desiredRemoteAudioEnabled")
                }
                is VideoTrack -> {
                    remoteVideoTrack = track
                    // If a remote renderer was set before the track arrived, it is wired up now;
                    // otherwise setRemoteVideoRenderer() does it later.
                    remoteRenderer?.let { attachRemoteSink(track, it) }
                    Log.d(tag, "Remote video track attached")
                }
                else -> {}
            }
        }

        override fun onRemoveTrack(receiver: RtpReceiver?) {}

        override fun onDataChannel(dc: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onTrack(transceiver: RtpTransceiver?) {}
    }

    /**
     * Order matters: audio manager, global WebRTC init, EGL, factory, PeerConnection, then the
     * local audio track and its sender; each later step depends on the earlier ones, and a null
     * factory makes the rest yield nulls.
     */
    override fun initialize(context: Context) {
        Log.d(tag, "[identity] initialize() called on transport=${id(this)} alreadyInitialized=$initialized")
        // A second call on the same instance does nothing, which keeps it from creating a second
        // PeerConnection.
        if (initialized) return

        // Application context is used so the transport holds no reference to an Activity; a null
        // result only disables audio routing.
        audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // Initialize WebRTC
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setEnableInternalTracer(true)
                .createInitializationOptions()
        )

        // The EGL context is shared by codecs, the capture texture helper and both renderers, so
        // all of them must use this one instance.
        eglBase = EglBase.create()
        val eglContext = eglBase?.eglBaseContext
        // Hardware codecs are used from Android 8.0 (API 26); older devices get software-only codecs.
        val useHardwareCodecs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        // Audio-only transports pass null codec factories, so no video codecs are set up.
        val videoDecoderFactory: VideoDecoderFactory? = if (!videoEnabled || eglContext == null) {
            null
        } else if (useHardwareCodecs) {
            DefaultVideoDecoderFactory(eglContext)
        } else {
            SoftwareVideoDecoderFactory()
        }
        val videoEncoderFactory: VideoEncoderFactory? = if (!videoEnabled || eglContext == null) {
            null
        } else if (useHardwareCodecs) {
            // Hardware-backed encoder with the Intel VP8 encoder enabled and H.264 high profile
            // disabled.
            DefaultVideoEncoderFactory(eglContext, true, false)
        } else {
            SoftwareVideoEncoderFactory()
        }
        if (videoEnabled) {
            Log.d(tag, "Video codec mode: " + if (useHardwareCodecs) "hardware (H.264/VP8/VP9)" else "software-only (VP8) - pre-Oreo device")
        }

        // Audio-only factories come from the shared pool; video factories are built here with the
        // codec factories chosen above.
        factory = if (!videoEnabled) {
            WebRtcFactoryPool.take(context)
        } else {
            PeerConnectionFactory.builder()
                .setVideoDecoderFactory(videoDecoderFactory)
                .setVideoEncoderFactory(videoEncoderFactory)
                .setAudioDeviceModule(null)
                .createPeerConnectionFactory()
        }

        // Create peer connection
        currentIceServers = iceServers
        currentForceRelay = false
        val rtcConfig = buildRtcConfiguration(currentIceServers, false)

        // createPeerConnection can return null, in which case later peerConnection calls are
        // skipped by the safe calls.
        peerConnection = factory?.createPeerConnection(rtcConfig, buildObserver())

        // Create audio track
        val audioSource = factory?.createAudioSource(MediaConstraints())
        localAudioSource = audioSource
        // The local track starts in the last requested mute state.
        localAudioTrack = factory?.createAudioTrack("ARDAMSA0", audioSource)
        localAudioTrack?.setEnabled(desiredLocalAudioEnabled)

        // Add audio track to peer connection
        localMediaStream = factory?.createLocalMediaStream("ARDAMS")
        // The local stream's id is later reused as the stream id when the track is added as a
        // sender.
        localMediaStream?.addTrack(localAudioTrack)
        // Adds the audio sender now, so an offer created next already contains an audio section
        // that sends.
        ensureLocalAudioTrackAttached()

        // Set only after every step above ran, so a thrown exception leaves the transport open to
        // a retry.
        initialized = true
        Log.d(tag, "WebRTC transport initialized with ${iceServers.size} ICE servers (videoEnabled=$videoEnabled)")
        Log.d(
            tag,
            "[identity] initialize() done transport=${id(this)} factory=${id(factory)} peerConnection=${id(peerConnection)}"
        )
    }

    /**
     * Does nothing before initialize() or after close(), because peerConnection is then null.
     */
    override fun setAudioGate(open: Boolean) {
        val conn = peerConnection ?: return
        // Recording and playout are independent switches; the gate toggles both.
        conn.setAudioRecording(open)
        // For example, setAudioGate(false) stops both sending the microphone and playing remote
        // audio, while mute() only disables the local track.
        conn.setAudioPlayout(open)
        Log.d(tag, "Audio gate ${if (open) "opened" else "closed"} (capture + playout)")
    }

    /**
     * Saves the current audio mode and speaker state once, switches to communication mode and
     * unmutes the system microphone, then makes sure the local track is attached and in its
     * desired state.
     */
    override fun startAudio() {
        val am = audioManager
        if (am != null) {
            if (previousMode == null) previousMode = am.mode
            if (previousSpeakerphoneState == null) previousSpeakerphoneState = am.isSpeakerphoneOn
            // Communication mode switches the platform to voice-call audio routing.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isMicrophoneMute = false
            BluetoothCallAudio.onCallAudioStarted()
        }
        // Safe to repeat: the sender flag makes this a no-op once the track is attached.
        ensureLocalAudioTrackAttached()
        localAudioTrack?.setEnabled(desiredLocalAudioEnabled)
        Log.d(tag, "Local audio track set to desired state: $desiredLocalAudioEnabled")
    }

    /**
     * The desired flag is stored first so later re-enables, such as startAudio() or setMicGain(),
     * respect the mute.
     */
    override fun mute() {
        CrashRecorder.note("webrtc mute")
        desiredLocalAudioEnabled = false
        localAudioTrack?.setEnabled(false)
        Log.d(tag, "Local audio muted")
    }

    /**
     * Acts directly on AudioManager; close() puts back the state saved by startAudio().
     */
    override fun setSpeakerphoneEnabled(enabled: Boolean) {
        audioManager?.isSpeakerphoneOn = enabled
        Log.d(tag, "Speakerphone set to $enabled")
    }

    override fun isSpeakerphoneEnabled(): Boolean {
        return audioManager?.isSpeakerphoneOn ?: false
    }

    override fun unmute() {
        CrashRecorder.note("webrtc unmute")
        desiredLocalAudioEnabled = true
        localAudioTrack?.setEnabled(true)
        Log.d(tag, "Local audio unmuted")
    }

    /**
     * The choice is remembered, so it is also applied to a remote track that arrives later in
     * onAddTrack.
     */
    override fun setRemoteAudioEnabled(enabled: Boolean) {
        desiredRemoteAudioEnabled = enabled
        remoteAudioTrack?.setEnabled(enabled)
        Log.d(tag, "Remote WebRTC audio playback enabled=$enabled")
    }

    /**
     * For example, 12.0 becomes 10.0 and -1.0 becomes 0.0, which silences playout.
     */
    override fun setRemoteVolume(volume: Double) {
        // Clamp to WebRTC's supported range (0..10; >1 = boost).
        remoteAudioTrack?.setVolume(volume.coerceIn(0.0, 10.0))
    }

    /**
     * Binds the preview renderer, creates the camera pipeline on the first call only, then
     * attaches the preview sink. It returns quietly for audio-only transports, before
     * initialize(), after close(), or when no camera exists.
     */
    override fun startVideo(context: Context, localRenderer: WebRtcTextureViewRenderer) {
        Log.d(
            tag,
            "[identity] startVideo() ENTER transport=${id(this)} paramRenderer=${id(localRenderer)} " +
                "existingLocalRenderer=${id(this.localRenderer)} existingVideoCapturer=${id(videoCapturer)} " +
                "existingVideoSource=${id(videoSource)} existingLocalVideoTrack=${id(localVideoTrack)}"
        )
        // Audio-only transports have no video codecs, so capture is never started for them.
        if (!videoEnabled || eglBase == null) return
        val eglContext = eglBase?.eglBaseContext ?: return
        if (factory == null) return

        // The renderer is stored before init so stopVideo() can release it.
        this.localRenderer = localRenderer
        // The flag tracks the stored renderer, so a different renderer passed later while the flag
        // is set is not initialized again here.
        if (!localRendererInitialized) {
            localRenderer.init(eglContext, rendererEvents("local"))
            localRenderer.setEnableHardwareScaler(true)
            localRendererInitialized = true
            Log.d(tag, "[identity] renderer.init called on localRenderer=${id(localRenderer)}")
        } else {
            Log.d(tag, "[identity] localRenderer ALREADY initialized, reusing renderer=${id(localRenderer)} (same instance as param: ${this.localRenderer === localRenderer})")
        }

        // The capturer, source and track are created once and reused on later calls.
        if (videoCapturer == null) {
            // With no camera the method returns before the mirror and sink steps, so the renderer
            // stays initialized but shows nothing.
            val capturer = createCameraCapturer(context)
            if (capturer == null) {
                Log.e(tag, "No usable camera found - video call will proceed audio-only")
                return
            }
            videoCapturer = capturer
            Log.d(tag, "[identity] VideoCapturer created capturer=${id(capturer)}")

            // Camera frames are delivered as textures on a dedicated thread that shares the EGL
            // context.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext)
            val source = factory?.createVideoSource(capturer.isScreencast)
            videoSource = source
            Log.d(tag, "[identity] VideoSource created source=${id(source)}")
            // The capturer feeds frames into the video source through the source's
            // capturerObserver.
            capturer.initialize(
                surfaceTextureHelper,
                context.applicationContext,
                source?.capturerObserver
            )
            // Capture at 1280x720, 30 fps.
            capturer.startCapture(1280, 720, 30)
            Log.d(tag, "[identity] startCapture() called capturer=${id(capturer)}")

            // The track is created only after capture has started, and takes the last requested
            // video on/off state.
            localVideoTrack = factory?.createVideoTrack("ARDAMSv0", source)
            localVideoTrack?.setEnabled(desiredLocalVideoEnabled)
            Log.d(tag, "[identity] localVideoTrack created track=${id(localVideoTrack)}")
            localMediaStream?.addTrack(localVideoTrack)
            // Adds a video sender to the current PeerConnection once; recreatePeerConnection()
            // re-attaches it to a new connection.
            ensureLocalVideoTrackAttached()
        } else {
            Log.d(tag, "[identity] videoCapturer ALREADY exists - NOT recreated. capturer=${id(videoCapturer)} videoSource=${id(videoSource)} localVideoTrack=${id(localVideoTrack)}")
        }
        // Front-camera previews are mirrored so the user sees a mirror image; back-camera previews
        // are not.
        localRenderer.setMirror(usingFrontCamera)
        Log.d(tag, "[identity] addSink() binding localVideoTrack=${id(localVideoTrack)} -> localRenderer=${id(localRenderer)}")
        // Runs on every call, including calls that reuse an existing capturer.
        localVideoTrack?.addSink(localRenderer)
        Log.d(tag, "Local video capture started")
    }

    /**
     * Renderer callbacks are only logged, under the given label.
     */
    private fun rendererEvents(label: String) = object : RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            Log.d(tag, "*** $label renderer: onFirstFrameRendered - frame actually reached the GL layer ***")
        }
        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
            Log.d(tag, "$label renderer: onFrameResolutionChanged ${videoWidth}x$videoHeight rotation=$rotation")
        }
    }

    /** Find the front camera, falling back to the first available camera. */
    private fun createCameraCapturer(context: Context): CameraVideoCapturer? {
        // Camera2 is used where the device supports it, otherwise the older Camera1 API.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator(false)
        }
        val names = enumerator.deviceNames
        val front = names.firstOrNull { enumerator.isFrontFacing(it) }
        // For example, with a back camera "0" and front camera "1", "1" is chosen; with only "0",
        // that one is used; with no cameras the method returns null.
        val chosen = front ?: names.firstOrNull() ?: return null
        // Mirroring follows the camera actually chosen, so a back-camera fallback is not mirrored.
        usingFrontCamera = (chosen == front)
        return enumerator.createCapturer(chosen, null)
    }

    /**
     * Tears down local capture and both renderers and resets the video desired state; the
     * PeerConnection and audio stay. Each release is guarded by a null check or runCatching, so it
     * is safe to call when video was never started.
     */
    override fun stopVideo() {
        Log.d(
            tag,
            "[identity] stopVideo() ENTER transport=${id(this)} localRenderer=${id(localRenderer)} " +
                "videoCapturer=${id(videoCapturer)} videoSource=${id(videoSource)} localVideoTrack=${id(localVideoTrack)}"
        )
        // Detach the local sink, stop and dispose the capturer, then release the remaining resources.
        localVideoTrack?.let { track ->
            localRenderer?.let {
                Log.d(tag, "[identity] removeSink() track=${id(track)} renderer=${id(it)}")
                // runCatching keeps teardown going even if removing the sink throws.
                runCatching { track.removeSink(it) }
            }
        }
        Log.d(tag, "[identity] stopCapture()/dispose() capturer=${id(videoCapturer)}")
        // Capture is stopped before dispose, the order the capturer needs.
        runCatching { videoCapturer?.stopCapture() }
        videoCapturer?.dispose()
        videoCapturer = null
        Log.d(tag, "[identity] dispose() videoSource=${id(videoSource)}")
        videoSource?.dispose()
        videoSource = null
        localVideoTrack?.let {
            Log.d(tag, "[identity] dispose() localVideoTrack=${id(it)}")
            runCatching { localMediaStream?.removeTrack(it) }
            it.dispose()
        }
        localVideoTrack = null
        // The next startVideo() creates a new track, which then has to be added to the connection
        // as a new sender.
        localVideoSenderAdded = false
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null

        // Only a renderer that was initialized is released, so an uninitialized one is never
        // released.
        if (localRendererInitialized) {
            Log.d(tag, "[identity] renderer.release() localRenderer=${id(localRenderer)}")
            runCatching { localRenderer?.release() }
            localRendererInitialized = false
        }
        localRenderer = null

        // The remote renderer is detached and released as well; the remote track reference is
        // dropped and returns only through onAddTrack.
        remoteVideoTrack?.let { track ->
            remoteRenderer?.let { runCatching { track.removeSink(it) } }
        }
        if (remoteRendererInitialized) {
            runCatching { remoteRenderer?.release() }
            remoteRendererInitialized = false
        }
        remoteRenderer = null
        remoteVideoTrack = null
        // The next video session starts with video on again.
        desiredLocalVideoEnabled = true
        Log.d(tag, "Video stopped and released")
    }

    /**
     * The choice is stored so a track created later by startVideo() picks it up.
     */
    override fun setVideoEnabled(enabled: Boolean) {
        desiredLocalVideoEnabled = enabled
        Log.d(tag, "[identity] setEnabled($enabled) on localVideoTrack=${id(localVideoTrack)}")
        localVideoTrack?.setEnabled(enabled)
        Log.d(tag, "Local video enabled=$enabled")
    }

    /**
     * Reports false right away when no capturer exists; otherwise the result comes asynchronously
     * from the capturer's switch handler.
     */
    override fun switchCamera(onDone: ((Boolean) -> Unit)?) {
        val capturer = videoCapturer ?: run {
            onDone?.invoke(false)
            return
        }
        // On success the new facing updates both the stored flag and the preview mirroring.
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                usingFrontCamera = isFrontCamera
                localRenderer?.setMirror(isFrontCamera)
                Log.d(tag, "Camera switched, front=$isFrontCamera")
                onDone?.invoke(true)
            }
            override fun onCameraSwitchError(errorDescription: String?) {
                Log.e(tag, "Camera switch failed: $errorDescription")
                onDone?.invoke(false)
            }
        })
    }

    /**
     * A different renderer (or null) detaches and releases the old one first; passing the same
     * instance again skips the teardown and just reattaches.
     */
    override fun setRemoteVideoRenderer(renderer: WebRtcTextureViewRenderer?) {
        if (remoteRenderer !== renderer) {
            remoteVideoTrack?.let { track ->
                remoteRenderer?.let { runCatching { track.removeSink(it) } }
            }
            if (remoteRendererInitialized) {
                runCatching { remoteRenderer?.release() }
                remoteRendererInitialized = false
            }
        }
        // Stored even if no remote track exists yet, so onAddTrack can attach it later.
        remoteRenderer = renderer
        val track = remoteVideoTrack
        if (renderer != null && track != null) {
            attachRemoteSink(track, renderer)
        }
    }

    /**
     * Initializes the remote renderer once with the shared EGL context, then adds it as a sink;
     * nothing happens after close() since eglBase is then null.
     */
    private fun attachRemoteSink(track: VideoTrack, renderer: WebRtcTextureViewRenderer) {
        val eglContext = eglBase?.eglBaseContext ?: return
        // A renderer must be initialized before it receives frames.
        if (!remoteRendererInitialized) {
            renderer.init(eglContext, rendererEvents("remote"))
            remoteRendererInitialized = true
        }
        track.addSink(renderer)
    }

    /**
     * Adds the local video track as a sender at most once per PeerConnection, and only when both
     * the connection and the track exist.
     */
    private fun ensureLocalVideoTrackAttached() {
        if (localVideoSenderAdded) return
        val conn = peerConnection ?: return
        val track = localVideoTrack ?: return
        // Falls back to "ARDAMS" when no local stream exists.
        val streamId = localMediaStream?.id ?: "ARDAMS"
        conn.addTrack(track, listOf(streamId))
        localVideoSenderAdded = true
        Log.d(tag, "Local video track attached to PeerConnection")
    }

    /**
     * Shuts down in a fixed order: video first, then restoring audio routing, then the
     * PeerConnection, stream and audio source, then the factory and EGL last, since the earlier
     * objects were created from them.
     */
    override fun close() {
        // Idempotent: a second close() is a no-op instead of touching already-disposed objects.
        if (closed) {
            Log.d(tag, "[identity] close() called again on an already-closed transport=${id(this)} - ignoring")
            return
        }
        closed = true
        Log.d(tag, "[identity] close() ENTER transport=${id(this)}")

        // Cleared first so teardown-driven state changes are not reported as a disconnect.
        connectionStateCallback = null
        // Video is released first because its sinks and capture thread depend on the EGL context
        // released below.
        stopVideo()

        // Restores the mode and speaker state saved by startAudio(); a value that was never saved
        // leaves that setting as it is.
        audioManager?.let { am ->
            BluetoothCallAudio.onCallAudioStopped()
            previousMode?.let { am.mode = it }
            previousSpeakerphoneState?.let { am.isSpeakerphoneOn = it }
            am.isMicrophoneMute = false
        }
        // close() ends the connection and dispose() frees it, in that order.
        peerConnection?.close()
        peerConnection?.dispose()
        localMediaStream?.dispose()
        localAudioSource?.dispose()
        localAudioSource = null
        factory?.dispose()
        // The disposed factory is passed back to the pool, which is called for both pooled and
        // self-built factories.
        factory?.let { WebRtcFactoryPool.releaseModule(it) }
        eglBase?.release()

        peerConnection = null
        localMediaStream = null
        factory = null
        eglBase = null
        localAudioTrack = null
        // Resets per-connection flags, although this instance is no longer usable once closed is
        // set.
        localAudioSenderAdded = false
        remoteAudioTrack = null
        desiredLocalAudioEnabled = true
        desiredRemoteAudioEnabled = true
        protocolReported = false
        initialized = false
        Log.d(tag, "WebRTC transport closed")
    }

    /**
     * Always asks to receive audio; audio-only transports also explicitly decline receiving video.
     */
    private fun buildOfferAnswerConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            if (!videoEnabled) {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
            }
        }
    }

    /**
     * Tunes the Opus codec line in a local SDP: 48kHz full-band, FEC on, DTX off, mono,
     * max average bitrate 48000. Adds an fmtp line after the Opus rtpmap line if none exists.
     */
    private fun tuneOpusSdp(sdp: String): String {
        // SDP lines are split on CRLF and joined back the same way, so the line endings are kept
        // as they were.
        val lines = sdp.split("\r\n").toMutableList()
        // Only the first Opus payload type is tuned; for example "a=rtpmap:111 opus/48000/2"
        // yields "111".
        val opusPayloadType = lines.firstNotNullOfOrNull { line ->
            Regex("""^a=rtpmap:(\d+) opus/48000""").find(line)?.groupValues?.get(1)
        } ?: return sdp // no Opus line in this SDP

        // The trailing space keeps "a=fmtp:11" from matching an fmtp line for payload type 111.
        val fmtpPrefix = "a=fmtp:$opusPayloadType "
        val desiredParams = "minptime=20;useinbandfec=1;usedtx=0;stereo=0;sprop-stereo=0;maxaveragebitrate=48000;maxplaybackrate=48000;cbr=0"
        val existingIndex = lines.indexOfFirst { it.startsWith(fmtpPrefix) }
        // Any existing Opus parameters are replaced entirely, not merged.
        if (existingIndex >= 0) {
            lines[existingIndex] = "$fmtpPrefix$desiredParams"
        } else {
            // No fmtp line exists for this codec yet - insert one directly after its rtpmap line.
            val rtpmapIndex = lines.indexOfFirst { it.startsWith("a=rtpmap:$opusPayloadType ") }
            // rtpmapIndex is never -1 here, because the payload type came from a line that starts
            // with this prefix.
            lines.add(rtpmapIndex + 1, "$fmtpPrefix$desiredParams")
        }
        return lines.joinToString("\r\n")
    }

    /**
     * The created offer is rewritten by tuneOpusSdp before being set locally, so the SDP sent to
     * the peer matches the local description. Without a PeerConnection no callback is ever
     * invoked.
     */
    override fun createOffer(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        val constraints = buildOfferAnswerConstraints()
        peerConnection?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {
                description?.let { sessionDescription ->
                    val tunedSdp = tuneOpusSdp(sessionDescription.description)
                    val tunedDescription = SessionDescription(sessionDescription.type, tunedSdp)
                    val sdpString = tunedDescription.description
                    // peerConnection is read again here, so after a recreation the description
                    // goes to the current connection.
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(description: SessionDescription?) {}
                        override fun onSetSuccess() {}
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) {
                            onError(error ?: "SetLocalDescription failed")
                        }
                    }, tunedDescription)
                    // onSuccess runs as soon as setLocalDescription is requested, without waiting
                    // for it to finish; a later set failure arrives through onError after
                    // onSuccess.
                    onSuccess(sdpString)
                }
            }

            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {
                onError(error ?: "CreateOffer failed")
            }
            override fun onSetFailure(error: String?) {
                onError(error ?: "SetLocalDescription failed")
            }
        }, constraints)
    }

    /**
     * Same flow as createOffer(), but answers the remote offer already set through
     * handleRemoteDescription().
     */
    override fun createAnswer(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        val constraints = buildOfferAnswerConstraints()
        peerConnection?.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {
                description?.let { sessionDescription ->
                    val tunedSdp = tuneOpusSdp(sessionDescription.description)
                    val tunedDescription = SessionDescription(sessionDescription.type, tunedSdp)
                    val sdpString = tunedDescription.description
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(description: SessionDescription?) {}
                        override fun onSetSuccess() {}
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) {
                            onError(error ?: "SetLocalDescription failed")
                        }
                    }, tunedDescription)
                    onSuccess(sdpString)
                }
            }

            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {
                onError(error ?: "CreateAnswer failed")
            }
            override fun onSetFailure(error: String?) {
                onError(error ?: "SetLocalDescription failed")
            }
        }, constraints)
    }

    override fun handleRemoteDescription(sdp: String, type: String, onComplete: () -> Unit) {
        // The type string is matched case-insensitively to the enum, so "offer" and "answer" work;
        // an unknown string throws IllegalArgumentException before anything is set.
        val sessionDescriptionType = SessionDescription.Type.valueOf(type.uppercase())
        val description = SessionDescription(sessionDescriptionType, sdp)

        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {}
            // onComplete fires only on success; a failure is logged and onComplete is never
            // called.
            override fun onSetSuccess() {
                onComplete()
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {
                Log.e(tag, "SetRemoteDescription failed: ${error ?: "unknown"}")
            }
        }, description)
    }

    override fun addRemoteIceCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int?) {
        // A missing mid becomes "0" and a missing line index becomes 0, which points at the first
        // media section.
        val iceCandidate = IceCandidate(sdpMid ?: "0", sdpMLineIndex ?: 0, candidate)
        peerConnection?.addIceCandidate(iceCandidate)
    }

    override fun setIceCandidateCallback(callback: (String, String?, Int?) -> Unit) {
        iceCandidateCallback = callback
    }

    override fun setConnectionProtocolCallback(callback: (String) -> Unit) {
        connectionProtocolCallback = callback
    }

    /**
     * For example, a gain of 1.5 sets volume 1.5 and, when not muted, keeps the track enabled; 0.0
     * disables it; 20.0 is clamped to 10.0.
     */
    override fun setMicGain(gain: Double) {
        val clamped = gain.coerceIn(0.0, 10.0)
        localAudioTrack?.setVolume(clamped)
        // At zero gain the track is disabled; any positive gain re-enables it
        // while the mic is meant to be on.
        if (desiredLocalAudioEnabled) {
            // While muted the enabled state is left alone, so a gain change cannot unmute.
            localAudioTrack?.setEnabled(clamped > 0.0)
        }
        Log.d(tag, "Mic gain set to $clamped (track enabled=${clamped > 0.0 && desiredLocalAudioEnabled})")
    }

    /**
     * Reports (sent, received) audio levels from one stats snapshot; either is 0.0 when its stat
     * is missing, and nothing is reported without a PeerConnection.
     */
    override fun fetchAudioLevels(callback: (Double, Double) -> Unit) {
        peerConnection?.getStats { report ->
            var sentLevel = 0.0
            var recvLevel = 0.0
            // When several stats match, the last one seen wins.
            for (stat in report.statsMap.values) {
                // Local capture level (our mic): audioLevel on the media-source stats
                if (stat.type == "media-source" && stat.members["kind"] == "audio") {
                    sentLevel = (stat.members["audioLevel"] as? Double) ?: sentLevel
                }
                // Remote playout level (what we receive): audioLevel on inbound-rtp stats
                if (stat.type == "inbound-rtp" && stat.members["kind"] == "audio") {
                    recvLevel = (stat.members["audioLevel"] as? Double) ?: recvLevel
                }
            }
            callback(sentLevel, recvLevel)
        }
    }

    /**
     * Reports false right away without a PeerConnection; otherwise the answer comes from a single
     * stats snapshot.
     */
    override fun verifyRemoteReceivingAudio(callback: (Boolean) -> Unit) {
        val conn = peerConnection ?: run { callback(false); return }
        conn.getStats { report ->
            // Audio remote-inbound-rtp stats appear once the remote side has sent
            // RTCP receiver reports for our outbound audio.
            val hasRemoteInbound = report.statsMap.values.any {
                it.type == "remote-inbound-rtp" && it.members["kind"] == "audio"
            }
            callback(hasRemoteInbound)
        }
    }

    /**
     * Detect and report the connection protocol (DIRECT or RELAY)
     * Called when connection state becomes CONNECTED
     */
    private fun detectAndReportProtocol(attempt: Int = 0) {
        // Reads the nominated candidate pair from stats and maps it to "RELAY" if either end is a
        // relay candidate, otherwise "DIRECT". Attempt 0 is the first try, so up to seven stats
        // reads about 500 ms apart, roughly 3 seconds in total, before giving up.
        if (videoEnabled) return // only reported for audio-only transports

        val conn = peerConnection ?: return
        // protocolReported is checked inside the callback as well, since retries and a later
        // CONNECTED can overlap.
        conn.getStats { report ->
            if (protocolReported) return@getStats
            // Find the nominated candidate pair
            val candidatePair = report.statsMap.values.firstOrNull { stat ->
                stat.type == "candidate-pair" &&
                stat.members["state"] == "succeeded" &&
                stat.members["nominated"] == true
            }

            if (candidatePair == null) {
                // No nominated pair yet: retry up to six more times, 500 ms apart.
                if (attempt < 6 && !protocolReported) {
                    // The retry goes through the main handler so the delay does not block the
                    // stats thread.
                    mainHandler.postDelayed({ detectAndReportProtocol(attempt + 1) }, 500)
                }
                return@getStats
            }
            val localCandidateId = candidatePair.members["localCandidateId"] as? String
            val remoteCandidateId = candidatePair.members["remoteCandidateId"] as? String

            // Candidate ids point to local-candidate and remote-candidate entries in the same
            // report, whose candidateType is host, srflx, prflx or relay.
            val localType = localCandidateId?.let { id ->
                report.statsMap[id]?.members?.get("candidateType") as? String
            }
            val remoteType = remoteCandidateId?.let { id ->
                report.statsMap[id]?.members?.get("candidateType") as? String
            }

            // For example, a local "srflx" with a remote "relay" gives RELAY; "host" on both sides
            // gives DIRECT.
            val protocol = when {
                localType == "relay" || remoteType == "relay" -> "RELAY"
                else -> "DIRECT"
            }

            // The flag is set before the callback, so a retry already queued returns without
            // reporting again.
            protocolReported = true
            Log.d(tag, "Connection protocol detected: local=$localType remote=$remoteType -> $protocol")
            connectionProtocolCallback?.invoke(protocol)
        }
    }

    /**
     * Adds the local audio track as a sender once per PeerConnection; a null connection or track
     * leaves the flag false so a later call can try again.
     */
    private fun ensureLocalAudioTrackAttached() {
        if (localAudioSenderAdded) return

        val conn = peerConnection ?: return
        val track = localAudioTrack ?: return
        val streamId = localMediaStream?.id ?: "ARDAMS"
        conn.addTrack(track, listOf(streamId))
        localAudioSenderAdded = true
        Log.d(tag, "Local audio track attached to PeerConnection")
    }

    /**
     * First recovery step: keeps the connection and creates an offer that forces new ICE
     * credentials, which the caller sends to the peer the same way as a normal offer.
     */
    override fun restartIce(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        if (closed) {
            onError("transport closed")
            return
        }
        val constraints = buildOfferAnswerConstraints()
        // IceRestart is added on top of the usual offer constraints.
        constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        // Read once here; the callback below reads the field again for setLocalDescription.
        val conn = peerConnection
        if (conn == null) {
            onError("No active PeerConnection")
            return
        }
        conn.createOffer(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {
                description?.let { sessionDescription ->
                    val tunedSdp = tuneOpusSdp(sessionDescription.description)
                    val tunedDescription = SessionDescription(sessionDescription.type, tunedSdp)
                    val sdpString = tunedDescription.description
                    peerConnection?.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(description: SessionDescription?) {}
                        override fun onSetSuccess() {}
                        override fun onCreateFailure(error: String?) {}
                        override fun onSetFailure(error: String?) {
                            onError(error ?: "SetLocalDescription failed")
                        }
                    }, tunedDescription)
                    onSuccess(sdpString)
                }
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {
                onError(error ?: "CreateOffer(IceRestart) failed")
            }
            override fun onSetFailure(error: String?) {
                onError(error ?: "SetLocalDescription failed")
            }
        }, constraints)
    }

    /**
     * Second recovery step: swaps ICE servers and the relay policy on the live connection; the
     * stored tier changes only when setConfiguration accepts it, and the result tells the caller
     * whether to recreate.
     */
    override fun applyIceTier(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean {
        if (closed) return false
        val conn = peerConnection ?: return false
        val config = buildRtcConfiguration(servers, forceRelay)
        // setConfiguration returns false when the new configuration is rejected.
        val success = conn.setConfiguration(config)
        if (success) {
            currentIceServers = servers
            currentForceRelay = forceRelay
            Log.d(tag, "ICE tier applied in place: ${servers.size} server(s), forceRelay=$forceRelay")
        } else {
            Log.w(tag, "setConfiguration() rejected the new ICE tier - caller should fall back to recreatePeerConnection()")
        }
        return success
    }

    /**
     * Last recovery step: replaces the PeerConnection while keeping the factory, local tracks,
     * capturer and renderers. Returns false when closed, when no factory exists or when creation
     * fails; the caller then has to negotiate again with the new connection.
     */
    override suspend fun recreatePeerConnection(servers: List<IceServerConfig>, forceRelay: Boolean): Boolean {
        if (closed) {
            Log.w(tag, "recreatePeerConnection() on an already-closed transport=${id(this)} - refusing (caller must build a fresh engine)")
            return false
        }
        // The factory is captured before the suspension so the new connection uses the same one.
        val f = factory ?: return false
        Log.w(tag, "[identity] recreatePeerConnection() ENTER transport=${id(this)} oldPeerConnection=${id(peerConnection)} - local media tracks are reused, NOT recreated; this is the last-resort media-recovery step")
        // Tear down only the PeerConnection; local tracks, the capturer and the
        // renderers are reused as-is.
        val oldPc = peerConnection
        // Cleared before teardown so other calls see no connection instead of one being closed.
        peerConnection = null
        runCatching { oldPc?.close() }
        runCatching { oldPc?.dispose() }
        // Suspends for 300 ms between closing the old connection and creating the new one.
        delay(300)
        // Re-check after the suspension point: a close() in the meantime wins.
        if (closed) return false
        // The requested tier is recorded before creation, so it stays recorded even if creation
        // returns null.
        currentIceServers = servers
        currentForceRelay = forceRelay
        val config = buildRtcConfiguration(servers, forceRelay)
        // The new connection gets a fresh observer writing into the same fields, so callbacks keep
        // working.
        val freshPc = f.createPeerConnection(config, buildObserver())
        if (freshPc == null) {
            Log.e(tag, "recreatePeerConnection() failed: factory.createPeerConnection returned null")
            return false
        }
        peerConnection = freshPc

        // The flag is cleared so the existing audio track is added as a sender on the new
        // connection.
        localAudioSenderAdded = false
        ensureLocalAudioTrackAttached()
        // Re-attach the local video track, if there is one, to the new connection.
        if (videoEnabled && localVideoTrack != null) {
            localVideoSenderAdded = false
            ensureLocalVideoTrackAttached()
        }

        // Lets the protocol be detected and reported again once the new connection connects.
        protocolReported = false
        Log.d(tag, "[identity] recreatePeerConnection() DONE newPeerConnection=${id(freshPc)}")
        return true
    }

    /**
     * Reports the local candidate type of the nominated pair, or null when there is no connection,
     * no nominated pair yet, or no matching candidate entry.
     */
    override fun getNominatedCandidateType(callback: (String?) -> Unit) {
        val conn = peerConnection ?: run { callback(null); return }
        conn.getStats { report ->
            val nominatedPair = report.statsMap.values.firstOrNull {
                it.type == "candidate-pair" && it.members["state"] == "succeeded" && it.members["nominated"] == true
            }
            val localId = nominatedPair?.members?.get("localCandidateId") as? String
            // For example, a nominated pair whose localCandidateId points to a relay candidate
            // reports "relay".
            callback(localId?.let { report.statsMap[it]?.members?.get("candidateType") as? String })
        }
    }
}
