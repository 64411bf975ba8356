package com.dravelix.app.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A [TextView] that draws an outline (stroke) around its text — a stroked pass
 * followed by the normal fill pass.
 *
 * [invalidate] is swallowed while `onDraw` re-renders the text, so the color
 * changes made between the two passes don't trigger a redraw loop.
 *
 * Pass order inside `onDraw`:
 *  1. stroke — outline, shadow turned off,
 *  2. fill   — normal text with the drop shadow,
 * then the current color is restored.
 */
class OutlinedTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** True while `onDraw` is rendering — `invalidate` is ignored for this window. */
    private var drawingOutline = false

    /** Dark gray outline color. */
    private val strokeColor = 0xFF4A4A4A.toInt()

    /** Outline thickness: 1.1dp in pixels. */
    private val strokeWidthPx = 1.1f * resources.displayMetrics.density

    override fun invalidate() {
        // Ignore invalidations caused by our own two-pass drawing (see class doc).
        if (!drawingOutline) super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // These are read before pass 1 changes the paint and the text color, so pass 2 can put
        // them back.
        val fillColor = textColors
        val shadowRadius = shadowRadius
        val shadowDx = shadowDx
        val shadowDy = shadowDy
        val shadowColor = shadowColor

        drawingOutline = true
        try {
            // Pass 1 — the outline, drawn without the drop shadow.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidthPx
            paint.strokeJoin = Paint.Join.ROUND
            paint.clearShadowLayer()
            // `setTextColor` calls `invalidate`. It is swallowed here because `drawingOutline` is
            // true.
            setTextColor(strokeColor)
            super.onDraw(canvas)

            // Pass 2 — the fill and its drop shadow on top.
            paint.style = Paint.Style.FILL
            // With a zero radius, the fill is drawn with no shadow, since pass 1 cleared it.
            if (shadowRadius > 0f) {
                paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)
            }
            setTextColor(fillColor)
            super.onDraw(canvas)
        } finally {
            // The flag is reset in `finally` so that an exception in drawing can't leave
            // `invalidate` blocked for good.
            drawingOutline = false
        }
    }
}
