/*
 * Keeps a rolling, per-group log of subtitle lines in private shared preferences, storing each
 * group's lines as one JSON array string under the group id. append reads the group's current
 * lines, adds the new one stamped with the current time, keeps the newest 500 and writes the array
 * back. getRecent uses the same read path. Both paths drop lines more than a day old, so old lines
 * disappear from results before any write removes them.
 */
package com.dravelix.app.domain.groupvoice

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object GroupVoiceSubtitleHistory {
    private const val PREFS_NAME = "group_voice_subtitle_history"
    private const val MAX_ENTRIES_PER_GROUP = 500
    /**
     * 24 hours in milliseconds, 86,400,000.
     */
    private const val MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L

    data class Entry(
        val speakerId: String,
        val text: String,
        val atMillis: Long
    )

    fun append(context: Context, groupId: String, speakerId: String, text: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val entries = readEntries(prefs, groupId, now) + Entry(speakerId, text, now)
        /**
         * New entries go on the end, so takeLast keeps the newest 500 and drops the oldest first.
         */
        writeEntries(prefs, groupId, entries.takeLast(MAX_ENTRIES_PER_GROUP))
    }

    fun getRecent(context: Context, groupId: String): List<Entry> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return readEntries(prefs, groupId, System.currentTimeMillis())
    }

    private fun readEntries(prefs: SharedPreferences, groupId: String, now: Long): List<Entry> {
        // A group with no stored key yields an empty list rather than an error.
        val raw = prefs.getString(groupId, null) ?: return emptyList()
        // Entries parsed before a malformed item are kept.
        val entries = mutableListOf<Entry>()
        runCatching {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // An item without "at" reads as 0, so it is always older than a day and is
                // dropped.
                val timestamp = item.optLong("at", 0L)
                // Timestamps ahead of now give a negative difference and are kept.
                if (now - timestamp <= MAX_AGE_MILLIS) {
                    entries.add(
                        Entry(
                            speakerId = item.optString("speakerId"),
                            text = item.optString("text"),
                            atMillis = timestamp
                        )
                    )
                }
            }
        }
        return entries
    }

    private fun writeEntries(prefs: SharedPreferences, groupId: String, entries: List<Entry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject().apply {
                    put("speakerId", entry.speakerId)
                    put("text", entry.text)
                    put("at", entry.atMillis)
                }
            )
        }
        // apply() writes to disk asynchronously; the in-memory preferences are updated at once.
        prefs.edit().putString(groupId, array.toString()).apply()
    }
}
