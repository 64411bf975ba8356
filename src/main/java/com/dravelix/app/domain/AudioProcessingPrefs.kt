/*
 * Keeps two audio processing switches in a private SharedPreferences file. Each getter reads the
 * file fresh, and each setter writes with apply(). Noise suppression reads false and echo
 * cancellation reads true until a value is saved.
 */
package com.dravelix.app.domain

import android.content.Context

object AudioProcessingPrefs {
    /**
     * Renaming the file or keys would make saved choices read as the defaults again.
     */
    private const val FILE = "connector_audio_processing"
    private const val KEY_NOISE_SUPPRESSION = "noise_suppression"
    private const val KEY_ECHO_CANCELLATION = "echo_cancellation"

    fun noiseSuppression(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY_NOISE_SUPPRESSION, false)

    fun echoCancellation(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getBoolean(KEY_ECHO_CANCELLATION, true)

    /**
     * apply() writes to disk in the background, but a read right after it sees the new value.
     */
    fun setEchoCancellation(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ECHO_CANCELLATION, enabled)
            .apply()
    }

    fun setNoiseSuppression(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_NOISE_SUPPRESSION, enabled)
            .apply()
    }
}
