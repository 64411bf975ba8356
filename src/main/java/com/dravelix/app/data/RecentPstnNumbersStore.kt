package com.dravelix.app.data

import android.content.Context

/**
 * Local (SharedPreferences) MRU list of PSTN numbers the current user last dialled.
 *
 * Suppresses duplicates by moving the re-called number to the front (no two entries with the
 * same number) and caps the list at [MAX] entries.
 */
object RecentPstnNumbersStore {
    private const val PREFS = "recent_pstn_numbers"
    private const val KEY = "numbers"
    /**
     * A number containing this character would be split into several entries when read back.
     */
    private const val SEPARATOR = "\u0001" // unlikely-to-collide separator
    private const val MAX = 20

    /** Record a dialled number; it becomes the newest entry (moved to front if seen). */
    fun record(context: Context, number: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = getAll(context).toMutableList()
        // Stored entries are already unique, so removing one occurrence keeps the list
        // duplicate-free.
        current.remove(number)
        current.add(0, number)
        // With 20 stored, the oldest one drops off.
        val bounded = current.take(MAX)
        prefs.edit().putString(KEY, bounded.joinToString(SEPARATOR)).apply()
    }

    fun getAll(context: Context): List<String> {
        val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        // Blank pieces are discarded, so a blank recorded number is never returned.
        return raw.split(SEPARATOR).filter { it.isNotBlank() }
    }
}
