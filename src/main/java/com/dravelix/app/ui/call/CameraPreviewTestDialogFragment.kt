/*
 * A full-screen dialog that asks for camera permission and then wires a WebRTC capture pipeline
 * straight into an on-screen renderer, so the local camera image can be checked on its own.
 * onViewCreated finds the views and passes startCapture as the block to the permission helper.
 * startCapture creates every WebRTC object in dependency order and keeps each one in a nullable
 * field. onDestroyView disposes those fields in roughly the reverse order, and any step that never
 * ran is skipped through null checks.
 */
package com.dravelix.app.ui.call

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.dravelix.app.R
import com.dravelix.app.util.CameraAndMicPermissionHelper
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SoftwareVideoEncoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoderFactory
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Full-screen diagnostic dialog that shows only the local camera preview.
 *
 * It runs the bare pipeline:
 *
 *   EglBase -> SurfaceViewRenderer -> PeerConnectionFactory -> CameraVideoCapturer
 *   -> VideoTrack -> attached to renderer sink, displayed locally and nothing else.
 *
 * If this preview stays black, the problem lies in the raw WebRTC
 * capture->GL->Surface layer rather than in any calling logic.
 */
class CameraPreviewTestDialogFragment : DialogFragment() {

    /**
     * All of these fields are nullable because startCapture can stop partway, for example when no
     * camera is found. Teardown must then free only what was actually created.
     */
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var renderer: SurfaceViewRenderer? = null
    /**
     * This is assigned in onViewCreated before ensurePermissions is called on it.
     */
    private lateinit var permissionHelper: CameraAndMicPermissionHelper

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            // The no-title feature has to be requested on the dialog before any content is
            // attached, which is why it is set here rather than later.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

    override fun onStart() {
        super.onStart()
        // The size is set in onStart because the dialog's window exists at this point. This
        // stretches the dialog to fill the screen in both directions.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_camera_preview_test, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val previewRenderer = view.findViewById<SurfaceViewRenderer>(R.id.cameraTestRenderer)
        renderer = previewRenderer
        // This layers the renderer's surface as a media overlay, in front of other surfaces in the
        // window.
        previewRenderer.setZOrderMediaOverlay(true)

        view.findViewById<View>(R.id.cameraTestCloseButton).setOnClickListener { dismiss() }

        permissionHelper = CameraAndMicPermissionHelper(this) { videoGranted ->
            if (!videoGranted && isAdded) {
                Toast.makeText(requireContext(), "Camera permission required", Toast.LENGTH_SHORT).show()
                setStatus("Camera permission denied")
            }
        }
        permissionHelper.ensurePermissions(this) {
            startCapture(previewRenderer)
        }
    }

    private fun setStatus(text: String) {
        // Returning early here lets callers update the status at any time without checking the
        // view's lifecycle first.
        if (!isAdded) return
        view?.findViewById<TextView?>(R.id.cameraTestStatusText)?.text = text
    }

    private fun startCapture(renderer: SurfaceViewRenderer) {
        val appContext = requireContext().applicationContext
        Log.d(TAG, "startCapture() begin")
        setStatus("Initializing EGL/PeerConnectionFactory...")

        // The EglBase is stored at once so onDestroyView can release it even if a later step
        // returns early.
        val egl = EglBase.create().also { eglBase = it }
        val eglContext = egl.eglBaseContext
        // The renderer, the texture helper and the hardware codec factories all share this one EGL
        // context.
        renderer.init(eglContext, null)
        renderer.setEnableHardwareScaler(true)

        // initialize must run before PeerConnectionFactory.builder() creates the factory. The
        // internal tracer is turned on here.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setEnableInternalTracer(true)
                .createInitializationOptions()
        )

        // Hardware codecs only on API 26 and above, software codecs otherwise.
        val useHardwareCodecs = Build.VERSION.SDK_INT >= 26
        val decoderFactory: VideoDecoderFactory = if (useHardwareCodecs) {
            DefaultVideoDecoderFactory(eglContext)
        } else {
            SoftwareVideoDecoderFactory()
        }
        val encoderFactory: VideoEncoderFactory = if (useHardwareCodecs) {
            // The two flags turn on the Intel VP8 encoder and leave H.264 high profile off.
            DefaultVideoEncoderFactory(eglContext, true, false)
        } else {
            SoftwareVideoEncoderFactory()
        }
        Log.d(TAG, "Codec mode: ${if (useHardwareCodecs) "hardware" else "software"}")

        val peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(decoderFactory)
            .setVideoEncoderFactory(encoderFactory)
            .createPeerConnectionFactory()
            .also { factory = it }

        val createdCapturer = createCameraCapturer(appContext)
        if (createdCapturer == null) {
            val msg = "No usable camera found"
            Log.e(TAG, msg)
            setStatus(msg)
            return
        }
        capturer = createdCapturer

        surfaceTextureHelper = SurfaceTextureHelper.create("CameraPreviewTestThread", eglContext)
        // The capturer's own isScreencast flag is passed through so the source is configured to
        // match it.
        val source = peerConnectionFactory.createVideoSource(createdCapturer.isScreencast)
            .also { videoSource = it }
        // The capturer has to be initialized with the texture helper and the source's observer
        // before startCapture. Frames reach the source through this observer.
        createdCapturer.initialize(surfaceTextureHelper, appContext, source.capturerObserver)
        // This requests 1280×720 frames at 30 fps. The camera may deliver a format close to this
        // rather than an exact match.
        createdCapturer.startCapture(1280, 720, 30)
        Log.d(TAG, "capturer.startCapture() called")

        val track = peerConnectionFactory.createVideoTrack("camera_preview_test_track", source)
            .also { videoTrack = it }
        // SurfaceViewRenderer implements VideoSink, so each frame of the track is drawn straight
        // into it.
        track.addSink(renderer as VideoSink)
        Log.d(TAG, "Track created and sink attached")
        setStatus("Capturing - if this stays black, the issue is below the capture layer")
    }

    private fun createCameraCapturer(appContext: Context): CameraVideoCapturer? {
        // Camera1Enumerator(false) captures into byte buffers rather than textures.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(appContext)) {
            Camera2Enumerator(appContext)
        } else {
            Camera1Enumerator(false)
        }
        val deviceNames = enumerator.deviceNames
        // Prefer a front-facing camera, otherwise fall back to the first one.
        val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: deviceNames.firstOrNull()
            ?: return null
        return enumerator.createCapturer(deviceName, null)
    }

    override fun onDestroyView() {
        Log.d(TAG, "onDestroyView - tearing down")
        // stopCapture is wrapped so that a failure while stopping does not skip the rest of the
        // teardown.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        capturer = null
        // The sink is detached before the track is disposed, so the renderer gets no frames from a
        // disposed track.
        videoTrack?.let { track -> renderer?.let { runCatching { track.removeSink(it) } } }
        videoTrack?.dispose()
        videoTrack = null
        videoSource?.dispose()
        videoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        renderer?.release()
        renderer = null
        factory?.dispose()
        factory = null
        // The EglBase is released last because the renderer, the texture helper and the codec
        // factories were all built on its context.
        eglBase?.release()
        eglBase = null
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "CameraPreviewTest"
    }
}
