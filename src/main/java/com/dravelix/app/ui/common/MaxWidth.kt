package com.dravelix.app.ui.common

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Caps how wide this view may grow: the layout width becomes min(parent content width, maxDp),
 * centered horizontally. Re-applies on every parent layout, not just the first one, so a
 * changed parent width never leaves a stale width behind.
 */
fun View.capWidthTo(maxWidthDp: Float) {
    // For example, 300 dp at density 2.5 gives 750 px.
    val maxPx = (maxWidthDp * resources.displayMetrics.density).toInt()
    fun apply() {
        val parentView = parent as? View ?: return
        val contentWidth = parentView.width - parentView.paddingLeft - parentView.paddingRight
        // The parent isn't measured yet, so this waits for the layout listener.
        if (contentWidth <= 0) return
        val target = minOf(contentWidth, maxPx)
        val lp = layoutParams ?: return
        // Reassigning layoutParams requests a layout, so skipping an unchanged width stops an
        // endless layout loop.
        if (lp.width == target) return
        lp.width = target
        if (lp is LinearLayout.LayoutParams) lp.gravity = Gravity.CENTER_HORIZONTAL
        else if (lp is FrameLayout.LayoutParams) lp.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = lp
    }
    apply()
    (parent as? View)?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> apply() }
}
