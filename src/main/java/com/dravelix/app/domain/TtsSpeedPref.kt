/*
 * Keeps the chosen speech speed in memory and in shared preferences. Until init runs, query reads
 * slow.
 */
package com.dravelix.app.domain

import android.content.Context

object TtsSpeedPref {

    private const val PREFS = "tts_speed"
    private const val KEY_SPEED = "speed"

    // Boolean flag used before the speed string was stored
    private const val KEY_FAST_OLD = "fast"

    const val SLOW = "slow"
    const val FAST = "fast"
    const val FAST2 = "fast2"

    @Volatile
    var speed: String = SLOW
        private set

    val query: String get() = speed

    fun init(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = p.getString(KEY_SPEED, null)
        // A stored valid string wins; otherwise the older boolean flag maps true to fast, and
        // anything else gives slow.
        speed = when {
            stored != null && (stored == SLOW || stored == FAST || stored == FAST2) -> stored
            p.getBoolean(KEY_FAST_OLD, false) -> FAST
            else -> SLOW
        }
    }

    fun set(context: Context, value: String) {
        // Unknown values are ignored, leaving memory and storage unchanged.
        if (value != SLOW && value != FAST && value != FAST2) return
        speed = value
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_SPEED, value).apply()
    }
}
