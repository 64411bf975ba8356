/*
 * Reads and writes group voice settings in one private SharedPreferences file. It always goes
 * through the application context, so any Context reaches the same file. Each getter supplies its
 * own default, so an unset key reads as that default. Each setter writes a single key with
 * apply(), which persists in the background, while reads in the same process see the new value
 * right away.
 */
package com.dravelix.app.domain.groupvoice

import android.content.Context
import android.content.SharedPreferences

/**
 * Device-local preference store for group voice.
 */
object GroupVoicePrefs {

    /**
     * The file and key names identify stored data; renaming any of them makes existing values read
     * back as defaults.
     */
    private const val PREFS_NAME = "group_voice_prefs"
    private const val KEY_SUBTITLES_ENABLED = "subtitles_enabled"
    private const val KEY_NOISE_SUPPRESSION = "noise_suppression_enabled"
    private const val KEY_SUBTITLES_POST_TO_CHAT = "subtitles_post_to_chat_enabled"
    private const val KEY_PLAYBACK_GAIN_PERCENT = "playback_gain_percent"

    /**
     * The application context avoids holding an Activity and gives every caller the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Whether subtitles are enabled. Off by default. */
    fun isSubtitlesEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SUBTITLES_ENABLED, false)

    fun setSubtitlesEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SUBTITLES_ENABLED, enabled).apply()
    }

    /** Whether subtitles are posted to the chat. On by default. */
    fun isSubtitlesPostToChatEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SUBTITLES_POST_TO_CHAT, true)

    fun setSubtitlesPostToChatEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SUBTITLES_POST_TO_CHAT, enabled).apply()
    }

    /** Whether noise suppression is enabled. On by default. */
    fun isNoiseSuppressionEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NOISE_SUPPRESSION, true)

    fun setNoiseSuppressionEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_NOISE_SUPPRESSION, enabled).apply()
    }

    /** Software playback volume in percent; 100 (unity) by default. */
    fun getPlaybackGainPercent(context: Context): Int =
        prefs(context).getInt(KEY_PLAYBACK_GAIN_PERCENT, 100)

    /**
     * The percent is stored as given with no range check, so callers must keep it within whatever
     * bounds playback expects.
     */
    fun setPlaybackGainPercent(context: Context, percent: Int) {
        prefs(context).edit().putInt(KEY_PLAYBACK_GAIN_PERCENT, percent).apply()
    }
}
