/*
 * Stores the selected voice source in shared preferences.
 */
package com.dravelix.app.domain

import android.content.Context

object VoiceSourcePref {

    private const val PREFS = "voice_source"
    private const val KEY = "source"

    const val ANDROID = "android"
    const val CHATGPT = "chatgpt"

    /**
     * A missing or unrecognised stored value reads as the non-ANDROID constant.
     */
    fun get(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
            ?.takeIf { it == ANDROID || it == CHATGPT }
            ?: CHATGPT

    fun set(context: Context, value: String) {
        // Other values are ignored, leaving storage unchanged.
        if (value != ANDROID && value != CHATGPT) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, value).apply()
    }
}
