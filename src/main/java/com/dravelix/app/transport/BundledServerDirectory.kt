package com.dravelix.app.transport

import android.util.Base64
import android.util.Log
import com.dravelix.app.domain.tor.CallMediaCrypto
import org.json.JSONArray

/** Server endpoints shipped encrypted with the app, plus endpoints learned at runtime. */
object BundledServerDirectory {

    private const val TAG = "BundledServerDirectory"

    /** This app's home base URL, normalized with a trailing slash. */
    @Volatile private var home: String? = null

    @Volatile private var cached: List<String>? = null
    @Volatile private var learned: List<String> = emptyList()

    /** Blank or null input clears the home URL. */
    fun updateHomeBaseUrl(url: String?) {
        home = url?.takeIf { it.isNotBlank() }?.trimEnd('/')?.plus("/")
    }

    fun homeBaseUrl(): String? = home

    /** Replaces the learned endpoints; they are normalized and de-duplicated
     *  and feed supplementalRoutes() alongside the bundled list. */
    fun updateLearnedEndpoints(endpoints: List<String>) {
        learned = endpoints
            .filter { it.isNotBlank() }
            .map { it.trimEnd('/') + "/" }
            .distinct()
    }

    /** The decrypted bundled list, computed once and cached (an empty list
     *  is cached when decryption fails). */
    fun endpoints(): List<String> = cached ?: try {
        val blob = Base64.decode(BLOB_B64, Base64.NO_WRAP)
        val key = Base64.decode(KEY_B64, Base64.NO_WRAP)
        val plain = CallMediaCrypto.decrypt(blob, key)
        val arr = JSONArray(String(plain, Charsets.UTF_8))
        (0 until arr.length())
            .mapNotNull { arr.optString(it, null) }
            .filter { it.isNotBlank() }
            .map { it.trimEnd('/') + "/" }
            .also { cached = it }
    } catch (error: Exception) {
        // Never fatal: the bundled list is optional.
        Log.e(
            TAG,
            "bundled server list could not be decrypted (${error.javaClass.simpleName}) - falling back to live config only"
        )
        emptyList<String>().also { cached = it }
    }

    /** Candidate routes to merge behind the existing route list, ranked after
     *  the highest existing priority. Base URLs already present in [existing]
     *  are never re-added. */
    fun supplementalRoutes(existing: List<RoutePolicy>): List<RoutePolicy> {
        val known = existing
            .mapNotNull { route -> route.baseUrl.takeIf { it.isNotBlank() }?.trimEnd('/')?.plus("/") }
            .toSet()
        var nextPriority = (existing.maxOfOrNull { it.priority } ?: 0)
        return (learned + endpoints())
            .distinct()
            .filter { it !in known }
            .map { url ->
                RoutePolicy(
                    routeId = if (url in learned) "learned:$url" else "bundled:$url",
                    priority = ++nextPriority,
                    enabled = true,
                    capabilities = setOf(TransportCapability.API, TransportCapability.SIGNALING),
                    baseUrl = url,
                    connectTimeoutMs = 5_000L,
                    requestTimeoutMs = 8_000L,
                    maxConsecutiveFailures = 3,
                    cooldownMs = 30_000L
                )
            }
    }

    private const val BLOB_B64 = ""
    private const val KEY_B64 = ""
}
