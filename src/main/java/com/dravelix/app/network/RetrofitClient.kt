package com.dravelix.app.network

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton Retrofit instance. Base URL is resolved at call time from the override set via [configure],
 * then the persisted URL, and falls back to the bootstrap default.
 */
object RetrofitClient {

    private const val BOOTSTRAP_BASE_URL = "https://backend.example/"

    private var overrideBaseUrl: String? = null

    /**
     * Last-known backend URL persisted on-device, used when no override is set.
     */
    @Volatile
    private var persistedBaseUrl: String? = null

    private var authToken: String? = null

    /**
     * Receives (success, latency_ms) after every network round trip so the UI can
     * render a connectivity-health indicator.
     */
    @Volatile
    private var healthListener: ((Boolean, Long) -> Unit)? = null

    @Volatile
    private var cachedApi: ApiService? = null
    @Volatile
    private var cachedBaseUrl: String? = null

    fun setHealthListener(listener: ((Boolean, Long) -> Unit)?) {
        healthListener = listener
    }

    /**
     * Sets the bearer token and, when [webPath] is not blank, the override base URL.
     */
    fun configure(token: String?, webPath: String? = null) {
        authToken = token
        if (!webPath.isNullOrBlank()) {
            overrideBaseUrl = webPath.trimEnd('/') + "/"
        }
    }

    fun seedPersistedBaseUrl(url: String?) {
        if (!url.isNullOrBlank()) persistedBaseUrl = url.trimEnd('/') + "/"
    }

    private fun resolveBaseUrl(): String {
        val base = overrideBaseUrl ?: persistedBaseUrl ?: BOOTSTRAP_BASE_URL
        return base.trimEnd('/') + "/"
    }

    fun baseUrl(): String = resolveBaseUrl()

    @Synchronized
    fun create(): ApiService {
        val desired = resolveBaseUrl()
        // Reuse the cached API while the base URL is unchanged.
        cachedApi?.let { if (desired == cachedBaseUrl) return it }

        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.HEADERS }

        // Rewrites scheme/host/port of each request to the currently resolved base URL.
        val rewriteHost = Interceptor { chain: Interceptor.Chain ->
            val original = chain.request()
            val current: HttpUrl? = runCatching { resolveBaseUrl().toHttpUrlOrNull() }.getOrNull()
            val newReq = if (current != null &&
                (original.url.host != current.host || original.url.scheme != current.scheme || original.url.port != current.port)) {
                val rebuilt = original.url.newBuilder()
                    .scheme(current.scheme)
                    .host(current.host)
                    .port(current.port)
                    .build()
                original.newBuilder().url(rebuilt).build()
            } else original
            chain.proceed(newReq)
        }

        val authInterceptor = Interceptor { chain: Interceptor.Chain ->
            val builder = chain.request().newBuilder()
            authToken?.let { if (it.isNotBlank()) builder.addHeader("Authorization", "Bearer $it") }
            // Per-install client identity header.
            builder.addHeader("X-Client-Id", ClientIdentity.id)
            chain.proceed(builder.build())
        }

        val healthInterceptor = Interceptor { chain: Interceptor.Chain ->
            val started = System.currentTimeMillis()
            try {
                val response = chain.proceed(chain.request())
                val latency = System.currentTimeMillis() - started
                healthListener?.invoke(response.code < 500, latency)
                response
            } catch (e: Exception) {
                healthListener?.invoke(false, System.currentTimeMillis() - started)
                throw e
            }
        }

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(rewriteHost)
            .addInterceptor(logging)
            .addInterceptor(authInterceptor)
            .addInterceptor(healthInterceptor)
            .build()

        val created = Retrofit.Builder()
            .baseUrl(desired)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)

        cachedApi = created
        cachedBaseUrl = desired
        return created
    }

}
