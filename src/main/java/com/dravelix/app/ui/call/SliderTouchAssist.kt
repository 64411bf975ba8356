package com.dravelix.app.ui.call

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.abs

/**
 * Lets vertical sliders be dragged from anywhere within [reachDp]
 * horizontally of their own center, not only when the finger lands on the
 * slider's own frame. On touch down, the frame whose center-x is nearest the
 * touch and within reach is chosen; the gesture is then forwarded to that
 * frame via dispatchTouchEvent, translated into its local coordinates with
 * x fixed at the frame's center and y clamped inside the frame.
 *
 * Each frame maps the same raw finger-y into its own local range
 * independently, so frames of different heights need no shared geometry.
 */
class SliderTouchAssist(
    private val panel: ViewGroup,
    private val frames: List<View>,
    private val reachDp: Float
) {

    private var target: View? = null

    fun install() {
        panel.setOnTouchListener { _, event -> onPanelTouch(event) }
    }

    private fun onPanelTouch(event: MotionEvent): Boolean {
        // Recomputed on every event; e.g. 24dp at density 3 gives 72px.
        val reachPx = reachDp * panel.resources.displayMetrics.density

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            target = nearestFrame(event.rawX, event.rawY, reachPx)
            // Leaving ACTION_DOWN unconsumed means the panel receives no further events from this
            // gesture.
            if (target == null) return false
        }

        val frame = target ?: return false
        val location = IntArray(2)
        frame.getLocationOnScreen(location)

        val localX = frame.width / 2f
        // Clamped to [1, height-1] so the forwarded touch stays inside the frame; e.g. top 400,
        // height 300, rawY 900 gives 299.
        val localY = (event.rawY - location[1]).coerceIn(1f, (frame.height - 1).toFloat())

        // Only the masked action and one pointer are forwarded; the copy is recycled right after
        // dispatch.
        val forwarded = MotionEvent.obtain(
            event.downTime,
            event.eventTime,
            event.actionMasked,
            localX,
            localY,
            event.metaState
        )
        frame.dispatchTouchEvent(forwarded)
        forwarded.recycle()

        // The target is cleared once the gesture ends, so the next ACTION_DOWN picks a fresh
        // frame.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            target = null
        }
        return true
    }

    /** Nearest visible frame by horizontal center-to-finger distance, gated
     *  to [reachPx], and only considered if the finger is within that
     *  frame's vertical span (± reachPx). */
    private fun nearestFrame(rawX: Float, rawY: Float, reachPx: Float): View? {
        var best: View? = null
        var bestDx = Float.MAX_VALUE
        val location = IntArray(2)
        for (frame in frames) {
            // Hidden frames and frames with zero width are skipped.
            if (frame.visibility != View.VISIBLE || frame.width == 0) continue
            frame.getLocationOnScreen(location)
            if (rawY < location[1] - reachPx || rawY > location[1] + frame.height + reachPx) continue
            val cx = location[0] + frame.width / 2f
            val dx = abs(rawX - cx)
            // Because the comparison is strict, a tie keeps the frame that comes earlier in
            // frames.
            if (dx <= reachPx && dx < bestDx) {
                bestDx = dx
                best = frame
            }
        }
        return best
    }
}
