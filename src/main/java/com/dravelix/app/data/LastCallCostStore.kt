/*
 * Holds one line of text about the last call's cost in a private SharedPreferences file. Both save
 * methods overwrite the same key, and get returns null until something has been saved.
 */
package com.dravelix.app.data

import android.content.Context

object LastCallCostStore {
    private const val PREFS = "last_call_cost"
    private const val KEY_TEXT = "text"

    fun saveText(context: Context, text: String) {
        // apply() writes to disk in the background, but get sees the new value at once.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TEXT, text)
            .apply()
    }

    fun saveUnavailable(context: Context, destination: String) {
        // A destination of "Paris" gives "Last call (Paris): ---".
        val text = "Last call ($destination): ---"
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TEXT, text)
            .apply()
    }

    fun get(context: Context): String? {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TEXT, null)
    }
}
