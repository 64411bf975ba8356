package com.dravelix.app.ui.common

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Stateless press feedback for buttons: set a solid stick colour
 * (dark green) for a beat, then clear the tint again.
 */
object ButtonPressEffect {
    private val STICK_COLOR = Color.parseColor("#1B4D1E")
    private const val HOLD_MS = 700L
    /**
     * Delayed clears run on the main thread. gatedUntilMs is a plain HashMap, so tap must also be
     * called there.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Per-button debounce, keyed by identity hash (not View.equals).
    private val gatedUntilMs = HashMap<Int, Long>()

    /**
     * Flashes the press colour, then clears the tint - restoring the
     * view's own background.
     */
    fun flash(view: View) {
        view.backgroundTintList = ColorStateList.valueOf(STICK_COLOR)
        // No debounce here, so each call posts its own clear.
        handler.postDelayed({ view.backgroundTintList = null }, HOLD_MS)
    }

    /**
     * Flash + debounce for ONE logical tap. Returns false (and does
     * nothing) while the button is still gated.
     */
    fun tap(view: View): Boolean {
        val now = System.currentTimeMillis()
        val key = System.identityHashCode(view)
        // A second tap within HOLD_MS of the first is swallowed, e.g. a tap at 300 ms after the
        // first returns false.
        if (now < (gatedUntilMs[key] ?: 0L)) return false
        gatedUntilMs[key] = now + HOLD_MS
        view.backgroundTintList = ColorStateList.valueOf(STICK_COLOR)
        handler.postDelayed({
            view.backgroundTintList = null
            // Dropping the key once the gate lapses keeps the map from growing with every button
            // ever tapped.
            gatedUntilMs.remove(key)
        }, HOLD_MS)
        return true
    }
}
