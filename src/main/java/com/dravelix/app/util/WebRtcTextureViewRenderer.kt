/*
 * Acts as a WebRTC video sink that draws into a TextureView. Each frame goes to an EglRenderer,
 * which draws it on the EGL surface made from this view's SurfaceTexture. That surface is created
 * and released through the texture listener callbacks. Frame size changes trigger a new layout,
 * measured from the rotated frame size and the scaling type. init must be called before any frames
 * arrive.
 */
package com.dravelix.app.util

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import java.util.concurrent.CountDownLatch

/**
 * Draws WebRTC video frames into a TextureView, which (unlike a SurfaceView) can be moved, scaled
 * and layered like any other view.
 */
class WebRtcTextureViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextureView(context, attrs), VideoSink, TextureView.SurfaceTextureListener {

    private val eglRenderer = EglRenderer("WebRtcTextureViewRenderer")
    private val videoLayoutMeasure = RendererCommon.VideoLayoutMeasure()
    private var rendererEvents: RendererCommon.RendererEvents? = null
    /**
     * These three values are cleared by init, so a reused view reports its first frame and its
     * resolution again.
     */
    private var firstFrameRendered = false
    private var rotatedFrameWidth = 0
    private var rotatedFrameHeight = 0

    /**
     * Without this, the surface callbacks below would never run and nothing would be drawn.
     */
    init {
        surfaceTextureListener = this
    }

    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) {
        rendererEvents = events
        firstFrameRendered = false
        rotatedFrameWidth = 0
        rotatedFrameHeight = 0
        eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
    }

    fun release() = eglRenderer.release()

    fun setMirror(mirror: Boolean) = eglRenderer.setMirror(mirror)

    /** A TextureView's buffer always follows the view's size, so there is no fixed-size buffer to choose. */
    fun setEnableHardwareScaler(enabled: Boolean) = Unit

    /**
     * The measured size depends on the scaling type, so a new layout is requested.
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        videoLayoutMeasure.setScalingType(scalingType)
        requestLayout()
    }

    override fun onFrame(frame: VideoFrame) {
        if (!firstFrameRendered) {
            firstFrameRendered = true
            rendererEvents?.onFirstFrameRendered()
        }
        // A 640x480 buffer turned by 90 degrees has a rotated size of 480x640. The first frame
        // always differs from the 0x0 start values, so it always triggers this branch.
        if (frame.rotatedWidth != rotatedFrameWidth || frame.rotatedHeight != rotatedFrameHeight) {
            rotatedFrameWidth = frame.rotatedWidth
            rotatedFrameHeight = frame.rotatedHeight
            // The listener gets the unturned buffer size together with the rotation, not the
            // rotated size.
            rendererEvents?.onFrameResolutionChanged(frame.buffer.width, frame.buffer.height, frame.rotation)
            // Frames can arrive off the main thread, so the new layout is posted to the view's
            // thread.
            post { requestLayout() }
        }
        eglRenderer.onFrame(frame)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // The view is sized to fit the rotated frame within the given specs, following the scaling
        // type.
        val size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight)
        setMeasuredDimension(size.x, size.y)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) =
        eglRenderer.createEglSurface(surface)

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val released = CountDownLatch(1)
        eglRenderer.releaseEglSurface { released.countDown() }
        // This blocks until the renderer has let go of the surface, so the texture is not freed
        // while it is still being drawn on. Returning true lets the TextureView release it.
        released.await()
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
