/*
 * Draws a fixed-height scale under a volume control: short ticks labelled 50, 100, 150 and 200,
 * placed along the width left between the paddings.
 */
package com.dravelix.app.ui.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class SelfVolumeTicksView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#777777"); strokeWidth = 1.5f * density
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#555555"); textSize = 11f * density; textAlign = Paint.Align.CENTER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width follows the parent's spec; the height is always 24dp, whatever the spec asks.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (24 * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        val width = (width - paddingLeft - paddingRight).toFloat()
        intArrayOf(50, 100, 150, 200).forEach { v ->
            val x = left + width * v / 200f
            canvas.drawLine(x, 0f, x, 6f * density, line)
            // The label baseline at 19dp puts the text below the 6dp tick.
            canvas.drawText(v.toString(), x, 19f * density, label)
        }
    }
}
