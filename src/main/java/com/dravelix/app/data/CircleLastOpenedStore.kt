/*
 * Records, per circle id, the time a chat was last opened, kept in private shared preferences so
 * later reads can compare against it.
 */
package com.dravelix.app.data

import android.content.Context

/**
 * Лёгкое локальное хранилище времени последнего открытия чата по circleId.
 */
object CircleLastOpenedStore {

    private const val PREFS_NAME = "circle_last_opened_prefs"

    fun markOpened(context: Context, circleId: String) {
        // Blank ids are ignored, so markOpened never writes an empty preference key.
        if (circleId.isBlank()) return
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val now = System.currentTimeMillis()
        prefs.edit().putLong(circleId, now).apply()
    }

    fun getLastOpenedMillis(context: Context, circleId: String): Long {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A circle that was never marked returns 0L.
        return prefs.getLong(circleId, 0L)
    }
}
