/*
 * Lets a stack of buttons be dragged up and down together while plain taps still act as clicks.
 * One shared vertical offset is read from and saved to SharedPreferences under the given key. It
 * is set as translationY on every button, and it is clamped to the parent's height each time it
 * changes, once posted and on each layout change. Each button's touch listener turns a vertical
 * move past the touch slop into a drag and saves the offset when the gesture ends.
 */
package com.dravelix.app.ui.chat

import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object DraggableButtonStack {
    fun attach(buttons: List<View>, prefs: SharedPreferences, key: String) {
        if (buttons.isEmpty()) return
        // Clamping measures against the first button's parent; if that parent is not a View,
        // nothing is attached.
        val parent = buttons.first().parent as? View ?: return
        var verticalOffset = prefs.getFloat(key, 0f)

        fun apply() {
            verticalOffset = clamp(verticalOffset, buttons, parent)
            buttons.forEach { it.translationY = verticalOffset }
        }

        parent.post { apply() }
        parent.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> apply() }
        buttons.forEach { button ->
            val touchSlop = ViewConfiguration.get(button.context).scaledTouchSlop
            var downY = 0f
            var startOffset = 0f
            var dragging = false
            // A press only becomes a drag after moving past the touch slop; otherwise it counts as a click.
            button.setOnTouchListener { view, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downY = event.rawY
                        startOffset = verticalOffset
                        dragging = false
                        // Keeps the parent, such as a scrolling container, from taking over the
                        // gesture until up or cancel releases it.
                        button.parent?.requestDisallowInterceptTouchEvent(true)
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dy = event.rawY - downY
                        if (!dragging && abs(dy) > touchSlop) dragging = true
                        if (dragging) {
                            // The offset follows the finger from its value at press time; for
                            // example, start 40 with dy -25 gives 15 before clamping.
                            verticalOffset = startOffset + dy
                            apply()
                        }
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        button.parent?.requestDisallowInterceptTouchEvent(false)
                        if (dragging) {
                            apply()
                            prefs.edit().putFloat(key, verticalOffset).apply()
                        } else {
                            view.performClick()
                        }
                        dragging = false
                        true
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        button.parent?.requestDisallowInterceptTouchEvent(false)
                        // A cancelled drag keeps and saves the last offset but never clicks.
                        if (dragging) prefs.edit().putFloat(key, verticalOffset).apply()
                        dragging = false
                        true
                    }
                    else -> false
                }
            }
        }
    }

    // Limits the offset so every button stays within the parent's bounds.
    private fun clamp(desired: Float, buttons: List<View>, parent: View): Float {
        var minOffset = -Float.MAX_VALUE
        var maxOffset = Float.MAX_VALUE
        buttons.forEach { button ->
            minOffset = max(minOffset, -button.top.toFloat())
            maxOffset = min(maxOffset, (parent.height - button.bottom).toFloat())
        }
        // Example: a button at top 100 and bottom 150 in a 400-high parent allows -100 to 250. If
        // the buttons cannot all fit, the bounds cross and the offset resets to 0.
        return if (minOffset > maxOffset) 0f else desired.coerceIn(minOffset, maxOffset)
    }
}
