/*
 * Probes a backend route for reachability and reports the outcome through `state`, `metrics` and
 * `lastError`. `connect()` checks the policy first, moves to CONNECTING, then runs one blocking
 * GET on the IO dispatcher and ends in CONNECTED or FAILED. Every state change goes through
 * `setState`, which also notifies the single registered listener on whichever thread made the
 * change.
 */
package com.dravelix.app.transport.adapters

import android.util.Log
import com.dravelix.app.transport.AdapterState
import com.dravelix.app.transport.RoutePolicy
import com.dravelix.app.transport.TransportAdapter
import com.dravelix.app.transport.TransportCapability
import com.dravelix.app.transport.TransportMetrics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Route adapter for Connector's own backend.
 *
 * Connect is a lightweight reachability probe against the configured base URL so
 * callers get availability/latency metrics.
 *
 * `tokenProvider` supplies an optional bearer token for the probe request.
 */
class ConnectorServerAdapter(
    private val policy: RoutePolicy,
    private val tokenProvider: () -> String?,
) : TransportAdapter {

    override val id: String = policy.routeId

    /**
     * Volatile so other threads see the latest value; the private setter means only this class
     * changes it, through `setState`.
     */
    @Volatile
    override var state: AdapterState = AdapterState.DISCONNECTED
        private set

    @Volatile
    override var metrics: TransportMetrics = TransportMetrics()
        private set

    @Volatile
    override var lastError: String? = null
        private set

    private var stateListener: ((AdapterState) -> Unit)? = null

    private val tag = "ConnectorServerAdapter"
    /**
     * Timeouts come from the policy. Each adapter instance builds its own client.
     */
    private val probeClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(policy.connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(policy.requestTimeoutMs, TimeUnit.MILLISECONDS)
        .build()

    override fun capabilities(): Set<TransportCapability> = policy.capabilities

    override suspend fun connect(): Boolean {
        // Fails without any network call, and leaves `consecutiveFailures` unchanged.
        if (!policy.enabled || policy.baseUrl.isBlank()) {
            lastError = "Route disabled or has no base URL configured"
            setState(AdapterState.FAILED)
            return false
        }

        setState(AdapterState.CONNECTING)
        // The token is read before switching dispatchers, so the provider runs in the caller's
        // context.
        val token = tokenProvider()
        // Taken before the IO switch, so latency includes dispatch time. For example, a start of
        // 1000 and a response at 1250 give a latency of 250 ms.
        val startedAt = System.currentTimeMillis()

        return withContext(Dispatchers.IO) {
            try {
                // Probe /api/profile; a successful or 401 response counts as reachable.
                val req = Request.Builder()
                    .url("${policy.baseUrl.trimEnd('/')}/api/profile")
                    .apply { if (!token.isNullOrBlank()) addHeader("Authorization", "Bearer $token") }
                    .build()

                probeClient.newCall(req).execute().use { resp ->
                    val latency = System.currentTimeMillis() - startedAt
                    // 401 is an acceptable reachability signal here - this is a
                    // network-reachability probe, not an auth check. Any other
                    // unsuccessful response or a transport failure marks FAILED.
                    if (resp.isSuccessful || resp.code == 401) {
                        // Replaces the metrics outright, which clears any earlier failure count.
                        metrics = TransportMetrics(
                            lastLatencyMs = latency,
                            lastConnectedAtMs = System.currentTimeMillis(),
                            consecutiveFailures = 0,
                        )
                        lastError = null
                        setState(AdapterState.CONNECTED)
                        true
                    } else {
                        lastError = "HTTP ${resp.code}"
                        // Copies the metrics, keeping the last latency and connect time and
                        // raising the count, for example from 2 to 3.
                        metrics = metrics.copy(consecutiveFailures = metrics.consecutiveFailures + 1)
                        setState(AdapterState.FAILED)
                        false
                    }
                }
            } catch (e: Exception) {
                Log.w(tag, "[$id] reachability probe failed: ${e.message}")
                // Falls back to the exception's class name so `lastError` is set even when there
                // is no message.
                lastError = e.message ?: e.javaClass.simpleName
                metrics = metrics.copy(consecutiveFailures = metrics.consecutiveFailures + 1)
                setState(AdapterState.FAILED)
                false
            }
        }
    }

    override fun disconnect() {
        // No persistent connection to tear down, so disconnect is purely a
        // state transition.
        setState(AdapterState.DISCONNECTED)
    }

    /**
     * Uses the same checks as the guard in `connect()` but makes no request, so true does not mean
     * a probe will succeed.
     */
    override fun isAvailable(): Boolean = policy.enabled && policy.baseUrl.isNotBlank()

    override fun setStateChangeListener(listener: (AdapterState) -> Unit) {
        stateListener = listener
    }

    /**
     * The listener runs synchronously; after a probe, that is on an IO thread.
     */
    private fun setState(newState: AdapterState) {
        state = newState
        stateListener?.invoke(newState)
    }
}
