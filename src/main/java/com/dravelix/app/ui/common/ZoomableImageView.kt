/*
 * Keeps a user zoom matrix that is applied on top of a fit-to-centre matrix each time it changes,
 * switching the view to MATRIX scale type. Pinches scale around the gesture focus within the
 * limits. Single-finger moves pan only while zoomed and while no pinch is in progress, measured
 * from the last tracked touch position.
 */
package com.dravelix.app.ui.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** An image view that zooms with a pinch (1x to 4x) and pans with a drag while zoomed. */
class ZoomableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private val zoom = Matrix()
    /**
     * The total zoom held in zoom, kept so each pinch step can be clamped and applied as a ratio.
     */
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val next = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            // Only the clamped change is applied: at scale 3.5 a factor of 1.5 gives next 4, so
            // the step is 4/3.5, about 1.14.
            zoom.postScale(next / scale, next / scale, detector.focusX, detector.focusY)
            scale = next
            applyZoom()
            return true
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_MOVE -> if (scale > MIN_SCALE && !scaleDetector.isInProgress) {
                zoom.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                applyZoom()
            } else { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_POINTER_UP -> {
                // When the first pointer lifts, panning continues from the remaining one, so the
                // image doesn't jump.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep)
                lastY = event.getY(keep)
            }
        }
        // Taps still reach a click listener.
        super.onTouchEvent(event)
        // Always consumed, so that the rest of the gesture keeps arriving after ACTION_DOWN.
        return true
    }

    private fun applyZoom() {
        // Back at 1x the pan is dropped too, so the image returns to its fitted place.
        if (scale <= MIN_SCALE) zoom.reset()
        scaleType = ScaleType.MATRIX
        imageMatrix = fitMatrix().apply { postConcat(zoom) }
    }

    /** The matrix that centres the whole image in the view, as FIT_CENTER does. */
    private fun fitMatrix(): Matrix {
        val d = drawable ?: return Matrix()
        return Matrix().apply {
            setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 4f
    }
}
