package com.dravelix.app.transport

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import kotlin.random.Random
import org.json.JSONArray

/**
 * Remembers the server list, the home server and the last server that worked,
 * in EncryptedSharedPreferences under an AndroidKeyStore master key.
 *
 * The server list is a JSON string under one pref key.
 */
class ServerDirectoryStore(context: Context) {

    private val prefs: SharedPreferences = run {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "server_directory",
            masterKey,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * The remembered server list, without blank entries, each `/`-terminated,
     * in stored order. Empty when nothing was stored yet or the store cannot be
     * read.
     */
    fun endpoints(): List<String> {
        return try {
            val raw = prefs.getString(KEY_SERVERS, null) ?: return emptyList()
            if (raw.isBlank()) return emptyList()
            val array = JSONArray(raw)
            (0 until array.length())
                .mapNotNull { i -> array.optString(i, null) }
                .filter { it.isNotBlank() }
                .map { it.trimEnd('/') + "/" }
        } catch (e: Exception) {
            // A corrupt value must not break the caller: treat the store as empty.
            Log.w(TAG, "stored server list unreadable (${e.javaClass.simpleName}) - ignoring it")
            emptyList()
        }
    }

    /**
     * Store [urls] (without blanks, `/`-terminated, de-duplicated).
     *
     * The list is written only when it differs from the stored one, or when
     * the daily slot has passed since the last write. An empty list never
     * writes at all.
     */
    fun record(urls: List<String>) {
        val cleaned = urls
            .filter { it.isNotBlank() }
            .map { it.trimEnd('/') + "/" }
            .distinct()
        if (cleaned.isEmpty()) return
        val changed = cleaned != endpoints()
        // Rewrite at least once per daily slot even when nothing changed.
        val scheduled = System.currentTimeMillis() - lastWriteAtMs() >= dailySlotMs()
        if (!changed && !scheduled) return
        try {
            prefs.edit()
                .putString(KEY_SERVERS, JSONArray(cleaned).toString())
                .putLong(KEY_LAST_WRITE, System.currentTimeMillis())
                .apply()
            Log.i(TAG, "server list stored (${cleaned.size} endpoint(s), changed=$changed, scheduled=$scheduled)")
        } catch (e: Exception) {
            // Keep the previous list; never rethrow.
            Log.w(TAG, "could not store the server list (${e.javaClass.simpleName}) - keeping the previous one")
        }
    }

    /**
     * The last server that worked, `/`-terminated, or null when nothing was
     * remembered or the store cannot be read.
     */
    fun lastGoodBaseUrl(): String? = try {
        prefs.getString(KEY_LAST_GOOD, null)?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    /**
     * The home server of this install, or null when none was recorded or the
     * store cannot be read.
     */
    fun homeBaseUrl(): String? = try {
        prefs.getString(KEY_HOME, null)?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }

    /**
     * Record the home server — write-once: ignored when [url] is blank or a
     * home server is already set.
     */
    fun recordHomeBaseUrlIfAbsent(url: String) {
        if (url.isBlank() || homeBaseUrl() != null) return
        try {
            prefs.edit().putString(KEY_HOME, url.trimEnd('/') + "/").apply()
            Log.i(TAG, "home server recorded for this install: ${url.trimEnd('/')}/")
        } catch (e: Exception) {
            Log.w(TAG, "could not record the home server (${e.javaClass.simpleName})")
        }
    }

    /**
     * Remember the server that worked, `/`-terminated. Nothing is written when
     * it is already the stored one.
     */
    fun recordLastGoodBaseUrl(url: String) {
        val cleaned = url.trimEnd('/') + "/"
        if (cleaned == lastGoodBaseUrl()) return
        try {
            prefs.edit().putString(KEY_LAST_GOOD, cleaned).apply()
            Log.i(TAG, "last-good server recorded: $cleaned")
        } catch (e: Exception) {
            Log.w(TAG, "could not record the last-good server (${e.javaClass.simpleName})")
        }
    }

    private fun lastWriteAtMs(): Long =
        try {
            prefs.getLong(KEY_LAST_WRITE, 0L)
        } catch (e: Exception) {
            0L
        }

    /**
     * The interval between scheduled rewrites, in ms: one day plus a random
     * spread below [SPREAD_MS], picked once and then kept.
     */
    private fun dailySlotMs(): Long {
        val stored = try {
            prefs.getLong(KEY_SLOT, 0L)
        } catch (e: Exception) {
            0L
        }
        if (stored > 0L) return stored
        val slot = Random.nextLong(0L, SPREAD_MS) + ONE_DAY_MS
        // Losing this write only means another slot is picked next time.
        runCatching { prefs.edit().putLong(KEY_SLOT, slot).apply() }
        return slot
    }

    companion object {
        private const val KEY_SERVERS = "servers_json"
        private const val KEY_LAST_GOOD = "last_good_base_url"
        private const val KEY_HOME = "home_base_url"
        private const val KEY_LAST_WRITE = "last_write_at_ms"
        private const val KEY_SLOT = "refresh_slot_ms"
        private const val TAG = "ServerDirectoryStore"

        private const val ONE_DAY_MS = 24 * 60 * 60 * 1000L
        private const val SPREAD_MS = 6 * 60 * 60 * 1000L
    }
}
