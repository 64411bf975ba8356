/*
 * Stores the pair under two keys per user in one private preferences file, and reads it back only
 * when both halves are present.
 */
package com.dravelix.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny SharedPreferences cache of the user's last-chosen PSTN language
 * pair, stored per user id ("anon" when there is none).
 */
object PstnLanguagePairStore {

    private const val PREFS = "pstn_language_pair"

    /**
     * Example: userId "u1" with part "own" gives "u1_own", and a null userId gives "anon_own".
     */
    private fun key(userId: String?, part: String): String = "${userId ?: "anon"}_$part"

    fun save(context: Context, userId: String?, ownCode: String, peerCode: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(key(userId, "own"), ownCode)
            .putString(key(userId, "peer"), peerCode)
            .apply()
    }

    /**
     * Returns null if either code is missing, so a half-written pair is never returned.
     */
    fun load(context: Context, userId: String?): Pair? {
        val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val own = prefs.getString(key(userId, "own"), null) ?: return null
        val peer = prefs.getString(key(userId, "peer"), null) ?: return null
        return Pair(own, peer)
    }

    /**
     * Inside this object, this nested Pair shadows kotlin.Pair.
     */
    data class Pair(val ownCode: String, val peerCode: String)
}
