/*
 * Sets constants for the Tor video engine: a 360x640 frame from 640x360 capture rotated 270
 * degrees, probe and backlog timings, and seven-level fps and bitrate ladders.
 */
package com.dravelix.app.domain.tor

import android.content.Context
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.net.Proxy
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

const val WIDTH = 360
const val HEIGHT = 640
const val ROTATION_DEGREES = 270
private const val CAPTURE_WIDTH = 640
private const val CAPTURE_HEIGHT = 360
/**
 * 360 x 640 x 3/2 = 345600 bytes for one YUV 4:2:0 frame.
 */
private const val YUV_420_FRAME_SIZE = WIDTH * HEIGHT * 3 / 2
private const val TAG = "TorVideoEngine"
private const val PROBE_INTERVAL_MS = 5_000L
private const val DROP_THRESHOLD_MS = 3_000L
private const val STEP_DOWN_BACKLOG_MS = 1_000L
private const val STEP_UP_BACKLOG_MS = 500L
private const val STEP_UP_STREAK_REQUIRED = 3
private const val PAUSE_STREAK_REQUIRED = 3

/** Discrete frame-rate and bitrate quality ladders, highest level first. */
private val FPS_LADDER = intArrayOf(15, 12, 10, 7, 5, 3, 1)
private val BITRATE_LADDER = intArrayOf(125_000, 100_000, 85_000, 65_000, 50_000, 40_000, 30_000)

/**
 * End-to-end encrypted video engine that streams H.264 frames over a Tor WebSocket relay
 * (`/ws/media-relay-video`), using the given session key and SOCKS transport.
 */
class TorVideoEngine(
    private val webSocketBaseUrl: String,
    private val handshakeQuery: String,
    private val sessionKey: ByteArray,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    /** Surface the decoder renders the remote stream into. */
    private val remoteSurface: Surface,
    /** Optional self-preview surface. When non-null, CameraX gets a Preview use case
     *  rendering into it in addition to the analysis path that feeds the encoder.
     *  Null = preview off. */
    private val localPreviewSurface: Surface? = null,
    /** Own active key epoch, stamped into every outgoing frame; incoming frames from
     *  any other epoch are dropped. */
    private val keyEpoch: Int,
    private val callId: String,
    private val listener: TorVideoListener,
) {
    private val engineJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + engineJob)
    private val cameraExecutor = Executors.newSingleThreadExecutor()

    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null

    /**
     * Read from the camera executor, OkHttp callback threads and coroutines.
     */
    @Volatile private var running = false
    @Volatile private var relayReady = false
    private var cameraProvider: ProcessCameraProvider? = null
    private var encoder: MediaCodec? = null
    private var decoder: MediaCodec? = null

    private var encoderInputFormat: MediaFormat? = null

    @Volatile private var sequence = 0L
    private val sessionStartMs = System.currentTimeMillis()

    private var encodeDrainJob: Job? = null
    private var decodeDrainJob: Job? = null
    private var statsJob: Job? = null
    private var probeJob: Job? = null

    // Adaptive ladder, driven by the peer's TOR_VIDEO_STATS backlog reports.
    @Volatile private var ladderIndex = 0
    @Volatile private var goodStreak = 0
    @Volatile private var badAtFloorStreak = 0
    @Volatile private var paused = false
    /** The call screen's camera switch; while off, camera frames are dropped before the encoder. */
    @Volatile var cameraEnabled = true

    // Wall-clock time of the last received frame.
    @Volatile private var lastArrivalWallMs = 0L
    @Volatile private var lastStatsSentAt = 0L

    private var pendingCodecConfig: ByteArray? = null
    /** When a camera frame was last fed to the encoder; throttles input to the
     *  current ladder fps. */
    @Volatile private var lastFrameFedAtMs = 0L

    /**
     * running is set before connect() so that socket callbacks accept messages.
     */
    fun start() {
        if (running) return
        running = true
        Log.i(TAG, "[epoch] starting callId=$callId epoch=$keyEpoch fingerprint=${CallMediaCrypto.fingerprint(sessionKey)}")
        connect()
    }

    /**
     * Unlike stopInternal, this does not call listener.onDisconnected.
     */
    fun stop() {
        if (!running) return
        running = false
        teardown()
    }

    private fun connect() {
        // A null address ends the engine through stopInternal, and the listener is told why.
        val socksPort = TorController.socksAddress()
        if (socksPort == null) {
            stopInternal("Tor SOCKS proxy not ready")
            return
        }

        val bareHost = webSocketBaseUrl.substringAfter("://").trimEnd('/')
        val scheme = if (webSocketBaseUrl.startsWith("https")) "wss" else "ws"
        val wsUrl = "$scheme://$bareHost/ws/media-relay-video?${handshakeQuery}"

        // HTTP/1.1 only, because the WebSocket upgrade needs it. A read timeout of 0 disables read
        // timeouts, so quiet periods such as paused video don't end the socket; the 15 s ping
        // keeps the link checked instead.
        val httpClient = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, socksPort))
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()
        client = httpClient

        val request = Request.Builder().url(wsUrl).build()
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "Video relay socket connected - awaiting RELAY_READY")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (!running) return
                if (text.startsWith("TOR_VIDEO_STATS")) {
                    // The expected form is "TOR_VIDEO_STATS <ms>". A missing or unparsable number
                    // becomes 0, which counts as a healthy report.
                    val backlogMs = text.substringAfter(' ', "0").toLongOrNull() ?: 0L
                    onCongestionReport(backlogMs)
                    return
                }
                // relayReady makes setup run once even if RELAY_READY is repeated. The decoder
                // starts before the camera so incoming keyframes have a target.
                if (!relayReady && text.contains("RELAY_READY")) {
                    relayReady = true
                    Log.d(TAG, "RELAY_READY received - starting camera + decoder")
                    listener.onConnected()
                    startDecoder()
                    startCamera()
                    startStatsLoop()
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!running) return
                // Binary messages that don't parse as a frame are dropped silently.
                val frame = VideoFrameProtocol.decodeOne(bytes.toByteArray()) ?: return
                onFrameReceived(frame)
            }

            // Both onFailure and onClosed go through stopInternal, which does nothing once running
            // is false. A local stop() therefore never reports onDisconnected.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "Video relay socket failed: ${t.message}")
                stopInternal("video relay connection failed: ${t.javaClass.simpleName}")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                stopInternal("video relay closed ($code)")
            }
        })
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            if (!running) return@addListener
            try {
                val provider = cameraProviderFuture.get()
                cameraProvider = provider
                // The encoder is set up before binding, so early frames find it ready; frames
                // arriving while it is null are closed at once. If configure() throws, the catch
                // below also skips binding the camera.
                setupEncoder()
                bindCameraUseCase(provider)
            } catch (e: Exception) {
                Log.e(TAG, "Camera provider init failed: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun bindCameraUseCase(provider: ProcessCameraProvider) {
        val targetResolution = Size(640, 360)

        // KEEP_ONLY_LATEST drops camera frames while the analyzer is busy. Every path in
        // onCameraFrame must close the ImageProxy, or CameraX delivers no further frames.
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(targetResolution)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .build()

        imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
            onCameraFrame(imageProxy)
        }

        val previewSurface = localPreviewSurface
        val preview = if (previewSurface != null) {
            Preview.Builder().setTargetResolution(targetResolution).build().also { prev ->
                prev.setSurfaceProvider { request ->
                    request.provideSurface(
                        previewSurface,
                        ContextCompat.getMainExecutor(context),
                    ) { /* result unused */ }
                }
            }
        } else null

        try {
            // unbindAll removes every use case bound through this process-wide provider, not only
            // this engine's.
            provider.unbindAll()
            provider.bindToLifecycle(
                lifecycleOwner,
                CameraSelector.DEFAULT_FRONT_CAMERA,
                *listOfNotNull(imageAnalysis, preview).toTypedArray(),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Camera bind failed: ${e.message}")
        }
    }

    @Volatile private var loggedRotation = false

    private fun onCameraFrame(imageProxy: ImageProxy) {
        if (!loggedRotation) {
            loggedRotation = true
            Log.i(TAG, "Camera frame rotationDegrees=${imageProxy.imageInfo.rotationDegrees}")
        }
        if (!running || paused || !cameraEnabled) {
            imageProxy.close()
            return
        }

        // Integer division; a ladder rung of 15 fps gives 1000 / 15 = 66 ms. Every FPS_LADDER
        // entry must be non-zero.
        val frameIntervalMs = 1000L / FPS_LADDER[ladderIndex]
        val now = System.currentTimeMillis()
        if (now - lastFrameFedAtMs < frameIntervalMs) {
            imageProxy.close()
            return
        }
        lastFrameFedAtMs = now

        val codec = encoder ?: run {
            imageProxy.close()
            return
        }

        try {
            // A zero timeout means no waiting: if no input buffer is free, this frame is dropped.
            val inputIndex = codec.dequeueInputBuffer(0L)
            if (inputIndex < 0) {
                imageProxy.close()
                return
            }

            val image = codec.getInputImage(inputIndex)
            if (image == null) {
                // Queuing an empty buffer hands the dequeued index back to the codec instead of
                // holding it.
                codec.queueInputBuffer(inputIndex, 0, 0, 0L, 0)
                imageProxy.close()
                return
            }

            copyYuvPlanesRotated(imageProxy, image)
            // Microseconds since session start; a frame 1.5 s in gets 1_500_000.
            val presentationUs = (now - sessionStartMs) * 1000
            // Size of a 360x640 frame at one byte per sample in 4:2:0: 230_400 luma bytes plus
            // 115_200 chroma bytes, 345_600 in all.
            codec.queueInputBuffer(inputIndex, 0, 360 * 640 * 3 / 2, presentationUs, 0)
        } catch (e: Exception) {
            // A failure on one frame only drops that frame; the call goes on.
            Log.w(TAG, "Encoder feed failed: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            imageProxy.close()
        }
    }

    /**
     * Copies landscape camera frames into the portrait 360x640 encoder buffer, rotating
     * every plane by a quarter turn while copying: source pixel (x, y) of a W-wide plane
     * lands at destination row W-1-x, column y. Strides and pixel strides are handled per
     * plane, and writes outside either buffer are skipped.
     */
    private fun copyYuvPlanesRotated(src: ImageProxy, dst: Image) {
        // Planes after the first are taken as half width and half height (4:2:0). For the 640x360
        // luma plane, source (0,0) goes to row 639, column 0, and (639,359) goes to row 0, column
        // 359, so 640 rows by 360 columns fill the portrait buffer.
        val srcPlanes = src.planes
        val dstPlanes = dst.planes
        val planeCount = minOf(srcPlanes.size, dstPlanes.size)
        for (p in 0 until planeCount) {
            val srcPlane = srcPlanes[p]
            val dstPlane = dstPlanes[p]
            val srcBuf = srcPlane.buffer
            val dstBuf = dstPlane.buffer
            val srcRowStride = srcPlane.rowStride
            val srcPixStride = srcPlane.pixelStride
            val dstRowStride = dstPlane.rowStride
            val dstPixStride = dstPlane.pixelStride
            val srcW = if (p == 0) src.width else src.width / 2
            val srcH = if (p == 0) src.height else src.height / 2

            // Snapshot the source plane into a local array once.
            val srcLimit = srcBuf.remaining()
            val srcArr = ByteArray(srcLimit)
            srcBuf.get(srcArr)
            val dstLimit = dstBuf.limit()

            for (y in 0 until srcH) {
                val srcRowBase = y * srcRowStride
                if (srcRowBase >= srcLimit) break
                for (x in 0 until srcW) {
                    val srcIndex = srcRowBase + x * srcPixStride
                    if (srcIndex >= srcLimit) break
                    // Columns step by the destination pixel stride, so interleaved chroma planes,
                    // with a pixel stride of 2, land in their own slots.
                    val dstIndex = (srcW - 1 - x) * dstRowStride + y * dstPixStride
                    if (dstIndex in 0 until dstLimit) {
                        dstBuf.put(dstIndex, srcArr[srcIndex])
                    }
                }
            }
        }
    }

    private fun setupEncoder() {
        val mime = "video/avc"
        // Width/height already include the rotation (see [copyYuvPlanesRotated]):
        // a landscape 640x360 camera frame becomes a portrait 360x640 picture.
        val format = MediaFormat.createVideoFormat(mime, 360, 640).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, BITRATE_LADDER[ladderIndex])
            setInteger(MediaFormat.KEY_FRAME_RATE, FPS_LADDER[ladderIndex])
            // A keyframe every 2 s also limits how long a receiver waits to resume after it drops
            // late non-keyframes.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        }
        encoderInputFormat = format

        val codec = try {
            MediaCodec.createEncoderByType(mime)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create H.264 encoder: ${e.message}")
            return
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        encoder = codec
        startEncodeDrainLoop(codec)
    }

    private fun startEncodeDrainLoop(codec: MediaCodec) {
        encodeDrainJob = scope.launch {
            val bufferInfo = MediaCodec.BufferInfo()
            while (isActive && running) {
                val outIndex = try {
                    // 10 ms timeout. Negative results, including format and buffer-change codes,
                    // take the delay branch.
                    codec.dequeueOutputBuffer(bufferInfo, 10_000L)
                } catch (e: Exception) {
                    Log.w(TAG, "dequeueOutputBuffer failed: ${e.message}")
                    break
                }
                if (outIndex >= 0) {
                    try {
                        val outBuf = codec.getOutputBuffer(outIndex)
                        if (outBuf != null && bufferInfo.size > 0) {
                            val nal = ByteArray(bufferInfo.size)
                            outBuf.position(bufferInfo.offset)
                            outBuf.get(nal)

                            val isCodecConfig = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                            if (isCodecConfig) {
                                // Only the latest config buffer is kept, and it is prepended to
                                // every later keyframe.
                                pendingCodecConfig = nal
                            } else {
                                val isKeyFrame = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                                // The codec-config buffer (SPS/PPS) arrives separately; it is
                                // prepended to keyframe payloads so the decoder gets it in-band.
                                val payload = if (isKeyFrame && pendingCodecConfig != null) {
                                    pendingCodecConfig!! + nal
                                } else {
                                    nal
                                }
                                sendVideoFrame(payload, isKeyFrame)
                            }
                        }
                        // The output buffer is released on every non-negative index, even when
                        // empty or null, so the codec never runs out of output buffers.
                        codec.releaseOutputBuffer(outIndex, false)
                    } catch (e: Exception) {
                        Log.w(TAG, "Encoder output handling failed: ${e.message}")
                        break
                    }
                } else {
                    delay(5)
                }
            }
        }
    }

    /**
     * The sequence number is consumed even when the socket is null or sending fails, so the peer
     * sees a gap.
     */
    private fun sendVideoFrame(payload: ByteArray, isKeyFrame: Boolean) {
        try {
            val ciphertext = CallMediaCrypto.encrypt(sessionKey, payload)
            val ts = System.currentTimeMillis() - sessionStartMs
            val packet = VideoFrameProtocol.encode(
                sequence++,
                ts,
                isKeyFrame,
                FPS_LADDER[ladderIndex],
                keyEpoch,
                ciphertext,
            )
            webSocket?.send(ByteString.of(*packet))
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send video frame: ${e.message}")
        }
    }

    private fun startDecoder() {
        val mime = "video/avc"
        // No SPS/PPS is configured here: the stream carries it in-band, prepended to
        // keyframe payloads in [startEncodeDrainLoop].
        val format = MediaFormat.createVideoFormat(mime, 360, 640)

        val codec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create H.264 decoder: ${e.message}")
            return
        }
        val surface = remoteSurface
        codec.configure(format, surface, null, 0)
        codec.start()
        decoder = codec
        startDecodeDrainLoop(codec)
    }

    private fun startDecodeDrainLoop(codec: MediaCodec) {
        decodeDrainJob = scope.launch {
            val bufferInfo = MediaCodec.BufferInfo()
            while (isActive && running) {
                val outIndex = try {
                    codec.dequeueOutputBuffer(bufferInfo, 10_000L)
                } catch (e: Exception) {
                    break
                }
                if (outIndex >= 0) {
                    // render=true pushes the decoded frame to the configured Surface.
                    codec.releaseOutputBuffer(outIndex, true)
                } else {
                    delay(5)
                }
            }
        }
    }

    private fun onFrameReceived(frame: VideoFrameProtocol.Frame) {
        val nowMs = System.currentTimeMillis()
        lastArrivalWallMs = nowMs
        // Both clocks count from each side's own session start, so this backlog is only meaningful
        // when the two sessions started close together. Example: 10_000 ms into our session, a
        // frame stamped 8_500 gives 1_500 ms. It can be negative, and maybeSendStats clamps it to
        // 0.
        val backlogMs = (nowMs - sessionStartMs) - frame.timestampMs
        // Late non-keyframes are dropped (a keyframe gets through regardless so decoding
        // can resume from it).
        if (!frame.isKeyframe && backlogMs > 3000L) return

        // Frames encrypted under another key epoch are dropped rather than fed to the decoder.
        if (frame.keyEpoch != keyEpoch) {
            Log.w(TAG, "[epoch] dropping frame from stale epoch callId=$callId frameEpoch=${frame.keyEpoch} ownEpoch=$keyEpoch seq=${frame.sequence}")
            return
        }

        try {
            // A decrypt failure throws and lands in the catch, dropping the frame.
            val plaintext: ByteArray = CallMediaCrypto.decrypt(sessionKey, frame.payload)

            // These early returns skip maybeSendStats, so no report is sent for such a frame.
            val codec = decoder ?: return
            val inputIndex = codec.dequeueInputBuffer(0L)
            if (inputIndex < 0) return

            val inputBuf = codec.getInputBuffer(inputIndex) ?: return
            inputBuf.clear()
            inputBuf.put(plaintext)
            // The decoder's presentation time is the sender's timestamp, in microseconds.
            codec.queueInputBuffer(inputIndex, 0, plaintext.size, frame.timestampMs * 1000, 0)
        } catch (e: Exception) {
            // The frame is dropped, but its backlog is still reported to the peer.
            Log.w(TAG, "Dropping frame that failed to decode: ${e.javaClass.simpleName}")
        }

        maybeSendStats(backlogMs)
    }

    private fun maybeSendStats(backlogMs: Long) {
        val now = System.currentTimeMillis()
        // Reports go out only when a frame arrives, and at most once per STATS_REPORT_INTERVAL_MS.
        if (now - lastStatsSentAt < STATS_REPORT_INTERVAL_MS) return
        lastStatsSentAt = now
        webSocket?.send("TOR_VIDEO_STATS ${backlogMs.coerceAtLeast(0)}")
    }

    /**
     * Called when the peer reports how far behind it is decoding our stream (see
     * [maybeSendStats]). Steps the quality ladder down on congestion, pauses video when
     * the floor is still congested, and steps back up after sustained healthy reports.
     */
    private fun onCongestionReport(backlogMs: Long) {
        // Backlogs from 500 to 1000 ms change nothing: no step and no streak reset. For example, a
        // 700 ms report leaves the ladder as it is.
        if (paused) {
            // While paused, a healthy report resumes video.
            if (backlogMs < STABLE_BACKLOG_MS) {
                paused = false
                badAtFloorStreak = 0
                applyLadderStep()
            }
            return
        }
        when {
            backlogMs > CRITICAL_BACKLOG_MS -> {
                goodStreak = 0
                // A higher index is a lower rung; lastIndex is the floor.
                if (ladderIndex < FPS_LADDER.lastIndex) {
                    ladderIndex++
                    applyLadderStep()
                } else {
                    // Already at the floor and still behind.
                    badAtFloorStreak++
                    if (badAtFloorStreak >= FREEZE_THRESHOLD) {
                        pauseVideo()
                    }
                }
            }
            backlogMs < STABLE_BACKLOG_MS -> {
                badAtFloorStreak = 0
                goodStreak++
                if (goodStreak >= RECOVER_THRESHOLD && ladderIndex > 0) {
                    ladderIndex--
                    goodStreak = 0
                    applyLadderStep()
                }
            }
        }
    }

    /**
     * Only bitrate is pushed into the running encoder. The fps change takes effect through the
     * frame gate in onCameraFrame and the fps field of outgoing packets, both of which read
     * ladderIndex.
     */
    private fun applyLadderStep() {
        val fps = FPS_LADDER[ladderIndex]
        val bitrate = BITRATE_LADDER[ladderIndex]
        // Failures are ignored, including when the encoder is already released.
        runCatching {
            val params = android.os.Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate)
            }
            encoder?.setParameters(params)
        }
        listener.onQualityChanged(fps, bitrate, false)
        Log.d(TAG, "Adaptive step -> fps=$fps bitrate=$bitrate")
    }

    private fun pauseVideo() {
        paused = true
        listener.onQualityChanged(FPS_LADDER[ladderIndex], BITRATE_LADDER[ladderIndex], true)
        Log.w(TAG, "Bandwidth insufficient even at floor fps - pausing video, will probe periodically")

        // Cancelling first keeps at most one probe loop running.
        probeJob?.cancel()
        probeJob = scope.launch {
            while (isActive && running && paused) {
                delay(5_000L)
                // Reset the frame gate so the first camera frame after resuming is fed at once.
                lastFrameFedAtMs = 0L
                // Resume at the floor so the peer reports again; congestion pauses it once more.
                if (running && paused) {
                    paused = false
                    badAtFloorStreak = 0
                    applyLadderStep()
                }
            }
        }
    }

    private fun startStatsLoop() {
        statsJob = scope.launch {
        }
    }

    /**
     * The running guard makes teardown and notification happen once, whichever callback arrives
     * first.
     */
    private fun stopInternal(reason: String) {
        if (!running) return
        running = false
        teardown()
        listener.onDisconnected(reason)
    }

    private fun teardown() {
        encodeDrainJob?.cancel(); encodeDrainJob = null
        decodeDrainJob?.cancel(); decodeDrainJob = null
        statsJob?.cancel(); statsJob = null
        probeJob?.cancel(); probeJob = null

        cameraProvider?.let { provider ->
            val mainExecutor = ContextCompat.getMainExecutor(context)
            // CameraX unbinding must run on the main thread. It is posted, so it completes after
            // teardown returns.
            mainExecutor.execute { runCatching { provider.unbindAll() } }
        }
        cameraProvider = null

        // The drain jobs were cancelled above and also check running, which is already false,
        // before the codecs are stopped and released.
        runCatching { encoder?.stop() }
        runCatching { encoder?.release() }
        encoder = null
        runCatching { decoder?.stop() }
        runCatching { decoder?.release() }
        decoder = null

        runCatching { webSocket?.close(1000, "tor video stopped") }
        webSocket = null
        client = null

        // The executor and engineJob cannot be reused after this, so another session needs a new
        // instance.
        cameraExecutor.shutdown()
        engineJob.cancel()
    }

    private companion object {
        const val TAG = "TorVideoEngine"

        /** Peer-reported backlog above which the stream counts as congested. */
        const val CRITICAL_BACKLOG_MS = 1000L
        /** Peer-reported backlog below which the stream counts as healthy. */
        const val STABLE_BACKLOG_MS = 500L

        /** Consecutive healthy reports before stepping quality back up. */
        const val RECOVER_THRESHOLD = 3

        /** Consecutive congested reports at the floor of the ladder before pausing video. */
        const val FREEZE_THRESHOLD = 3

        /** Minimum interval between backlog reports sent to the peer. */
        const val STATS_REPORT_INTERVAL_MS = 2_000L
    }
}
