package com.dravelix.app.domain

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Caches the language list from the languages API, keyed by language code, so a language code can
 * be mapped to its two-letter code for flag display.
 */
object LanguageRepository {
    private const val TAG = "LanguageRepository"

    /**
     * Volatile so a map swapped in by refresh is seen by readers on other threads. The map is only
     * ever replaced whole, never changed in place.
     */
    @Volatile
    private var byCode: Map<String, com.dravelix.app.network.LanguageOption> = emptyMap()

fun get(code: String?): com.dravelix.app.network.LanguageOption? {
        if (code.isNullOrBlank()) return null
        return byCode[code]
    }

    /**
     * Resolve the two-letter code for `rawLanguageCode`, loading the language list first if it
     * isn't cached yet. null if the code is blank, unknown or has no two-letter code.
     */
    suspend fun resolveIso(
        api: com.dravelix.app.network.ApiService,
        rawLanguageCode: String?,
    ): String? {
        if (rawLanguageCode.isNullOrBlank()) return null
        // Only an empty cache triggers a load. A failed or empty response leaves it empty, so the
        // next call tries again.
        if (byCode.isEmpty()) refresh(api)
        val opt = get(rawLanguageCode)
        val iso = opt?.code2?.takeIf { it.isNotBlank() } ?: return null
        return iso
    }

    suspend fun refresh(api: com.dravelix.app.network.ApiService) {
        try {
            val response = api.getLanguages()
            if (response.isSuccessful) {
                val list = response.body().orEmpty()
                // An empty or failed response keeps the previous map rather than clearing it. With
                // duplicate codes, the later entry wins.
                if (list.isNotEmpty()) {
                    val map = LinkedHashMap<String, com.dravelix.app.network.LanguageOption>(list.size.coerceAtLeast(16))
                    for (opt in list) map[opt.code] = opt
                    byCode = map
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not logged as a load failure and
            // swallowed.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load languages for flag display: ${e.message}")
        }
    }
}
