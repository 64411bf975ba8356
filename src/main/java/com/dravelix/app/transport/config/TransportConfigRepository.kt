/*
 * Keeps the app's route policy current by polling the transport config service, converting each
 * response into a RoutePolicyTable and passing it to onPolicyUpdated. start applies a default
 * table at once, then in one coroutine applies any cached response and loops fetch, then delay. A
 * successful fetch also publishes control-route base URLs to BundledServerDirectory and
 * ServerDirectoryStore, replaces ICE servers in IceServerRepository, fires onPendingAction once
 * per new action version and rewrites the cache file. A failed or rejected fetch applies nothing
 * new, so the previous table stays in effect.
 */
package com.dravelix.app.transport.config

import android.content.Context
import android.util.Log
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.IceServerConfig
import com.dravelix.app.domain.IceServerRepository
import com.dravelix.app.network.RemoteFailoverParams
import com.dravelix.app.network.RemoteRoutePolicy
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.TransportConfigResponse
import com.dravelix.app.transport.BundledServerDirectory
import com.dravelix.app.transport.ConnectionMode
import com.dravelix.app.transport.ControlRouteId
import com.dravelix.app.transport.MediaTierId
import com.dravelix.app.transport.RoutePolicy
import com.dravelix.app.transport.RoutePolicyTable
import com.dravelix.app.transport.ServerDirectoryStore
import com.dravelix.app.transport.TorBridgeLines
import com.dravelix.app.transport.TransportCapability
import com.dravelix.app.transport.TransportFailoverParams
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Central Transport Config client.
 *
 * Polls `transport-config/effective` every [POLL_INTERVAL_MS] and hands the
 * resulting [RoutePolicyTable] to [onPolicyUpdated].
 *
 * If a fetch fails or returns an error status, nothing new is applied, so the
 * last-applied table (or the cached / default one) stays in effect.
 */
class TransportConfigRepository(
    private val context: Context,
    private val sessionManager: SessionManager,
    private val onPolicyUpdated: (RoutePolicyTable) -> Unit,
    private val onPendingAction: (String) -> Unit = {}
) {
    private val tag = "TransportConfigRepository"
    private val gson = Gson()
    // SupervisorJob keeps one failed launch from cancelling the others. Dispatchers.Main runs
    // these coroutines and the callbacks on the main thread; file I/O switches to IO explicitly.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pollJob: Job? = null
    // Starts at -1 so the first fetched version is logged. It only gates the log line, never
    // whether a table is applied.
    private var lastAppliedVersion: Int = -1
    // A pending action is delivered whenever its version differs from this value, in either
    // direction. Because it starts at 0, an action sent with version 0 is not delivered until the
    // version changes.
    private var lastAppliedPendingActionVersion: Int = 0
    private val serverDirectoryStore by lazy { ServerDirectoryStore(context) }
    // Builds a new File on each access, always at the same path in the app's private files
    // directory.
    private val cacheFile: File
        get() = File(context.filesDir, "transport_config_last_known_good.json")

    fun start() {
        // Apply the default table immediately, on the recorded home server (the default until one is recorded).
        val home = runCatching { serverDirectoryStore.homeBaseUrl() }.getOrNull()
        // Applied synchronously before any coroutine runs. The literal URL is used when the store
        // throws or has no home recorded.
        onPolicyUpdated(RoutePolicyTable.default(home ?: "https://transport.example/"))
        // Cancelling first prevents a second start call from leaving two polling loops running.
        pollJob?.cancel()
        pollJob = scope.launch {
            // Within this coroutine the order is default, then cache, then network, so a fresh
            // fetch always overrides the cached table.
            applyCachedIfPresent()
            while (isActive) {
                // fetchAndApply catches its own exceptions, so a failed poll does not end the
                // loop. The first fetch runs immediately after the cache step and the delay
                // follows it.
                fetchAndApply()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun refreshNow() {
        // Launched outside pollJob, so stop does not cancel it. It can interleave with the poll
        // loop at suspension points.
        scope.launch { fetchAndApply() }
    }

    /**
     * Records [baseUrl] as the last good base URL (and as the home base URL if
     * none is set yet) in the ServerDirectoryStore, then re-polls the config.
     */
    fun noteRouteCommitted(baseUrl: String) {
        // A blank URL skips recording, but the refresh below still runs.
        if (!baseUrl.isBlank()) {
            runCatching {
                serverDirectoryStore.recordLastGoodBaseUrl(baseUrl)
                serverDirectoryStore.recordHomeBaseUrlIfAbsent(baseUrl)
                // Reads the home URL back from the store. If a home URL was already recorded, that
                // value is published instead of baseUrl.
                BundledServerDirectory.updateHomeBaseUrl(serverDirectoryStore.homeBaseUrl())
            }
        }
        // Re-poll config so a possibly-updated learned-endpoint list lands
        // promptly.
        refreshNow()
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun applyCachedIfPresent() {
        // Seed the BundledServerDirectory from any prior learned endpoints
        // before the first network poll.
        withContext(Dispatchers.IO) {
            runCatching {
                BundledServerDirectory.updateLearnedEndpoints(serverDirectoryStore.endpoints())
                // Records the literal only when no home URL exists, so a previously recorded home
                // survives restarts.
                serverDirectoryStore.recordHomeBaseUrlIfAbsent("https://transport.example/")
                BundledServerDirectory.updateHomeBaseUrl(serverDirectoryStore.homeBaseUrl())
            }
        }
        // readCache returns null when the file is missing or cannot be parsed; the default table
        // from start then stays in effect.
        val cached = withContext(Dispatchers.IO) { readCache() } ?: return
        onPolicyUpdated(cached)
    }

    private suspend fun fetchAndApply() {
        val token = sessionManager.getAuthToken()
        // Without a token the fetch is skipped silently, and the loop keeps polling.
        if (token.isNullOrBlank()) return
        try {
            val service = RetrofitClient.create()
            val resp = service.getTransportConfigEffective()
            if (!resp.isSuccessful) {
                // Keep the last applied / default policy.
                Log.w(tag, "transport-config/effective returned HTTP ${resp.code()} - keeping last-known-good/default")
                return
            }
            // A successful response with a null body applies nothing and leaves the cache
            // unchanged.
            val body = resp.body() ?: return
            val mapped = mapToPolicyTable(body)
            if (body.configVersion != lastAppliedVersion) {
                lastAppliedVersion = body.configVersion
                Log.d(tag, "Applying transport config version=${body.configVersion} applyImmediately=${body.applyImmediately}")
            }
            // The table is applied on every successful poll, even when configVersion is unchanged,
            // so onPolicyUpdated must tolerate repeats.
            onPolicyUpdated(mapped)
            // Push learned endpoints to BundledServerDirectory + ServerDirectoryStore.
            val learnedUrls = mapped.controlRoutes.map { it.baseUrl }.filter { it.isNotBlank() }
            BundledServerDirectory.updateLearnedEndpoints(learnedUrls)
            runCatching { serverDirectoryStore.record(learnedUrls) }
            IceServerRepository.updateOwnCoturnServers(mapIceServers(body.ownCoturnServers))
            body.pendingAction?.let { action ->
                if (body.pendingActionVersion != lastAppliedPendingActionVersion) {
                    lastAppliedPendingActionVersion = body.pendingActionVersion
                    onPendingAction(action)
                }
            }
            // Written last, so if an earlier step throws, the table may already be applied while
            // the cache is not updated. A write failure is ignored.
            writeCache(body)
        } catch (e: Exception) {
            // Transient network problems must not change the current policy.
            Log.w(tag, "transport-config/effective fetch failed, keeping last-known-good/default: ${e.message}")
        }
    }

    private fun mapIceServers(remote: List<com.dravelix.app.network.RemoteIceServer>): List<IceServerConfig> {
        // Each remote entry carries a single URL string, which is wrapped in a one-element list.
        return remote.map { s ->
            IceServerConfig(
                urls = listOf(s.urls),
                username = s.username,
                credential = s.credential
            )
        }
    }

    private fun mapToPolicyTable(resp: TransportConfigResponse): RoutePolicyTable {
        return RoutePolicyTable(
            configVersion = resp.configVersion,
            applyImmediately = resp.applyImmediately,
            controlRoutes = resp.controlRoutes.map { toRoutePolicy(it) },
            failoverParams = toFailoverParams(resp.failoverParams),
            controlMode = runCatching { ConnectionMode.valueOf(resp.controlMode) }
                .getOrDefault(ConnectionMode.AUTO),
            controlForcedRoute = resp.controlForcedRoute?.let { id ->
                runCatching { ControlRouteId.valueOf(id) }.getOrNull()
            },
            mediaMode = runCatching { ConnectionMode.valueOf(resp.mediaMode) }
                .getOrDefault(ConnectionMode.AUTO),
            mediaForcedTier = resp.mediaForcedTier?.let { id ->
                runCatching { MediaTierId.valueOf(id) }.getOrNull()
            },
            manualFallbackAllowed = resp.manualFallbackAllowed,
            protectedRouteAllowed = resp.protectedRouteAllowed,
            torEnabled = resp.torEnabled,
            torBridgeLines = TorBridgeLines(
                webtunnel = resp.torBridgeLines.webtunnel,
                obfs4 = resp.torBridgeLines.obfs4
            )
        )
    }

    private fun toRoutePolicy(remote: RemoteRoutePolicy): RoutePolicy = RoutePolicy(
        routeId = remote.routeId,
        priority = remote.priority,
        enabled = remote.enabled,
        capabilities = if (remote.routeId == "route4") {
            setOf(TransportCapability.API, TransportCapability.SIGNALING, TransportCapability.PROTECTED_ROUTE)
        } else {
            setOf(TransportCapability.API, TransportCapability.SIGNALING)
        },
        baseUrl = remote.baseUrl,
        connectTimeoutMs = remote.connectTimeoutMs,
        requestTimeoutMs = remote.requestTimeoutMs,
        maxConsecutiveFailures = remote.maxConsecutiveFailures,
        cooldownMs = remote.cooldownMs
    )

    // A plain field-by-field copy with no range checks.
    private fun toFailoverParams(remote: RemoteFailoverParams): TransportFailoverParams = TransportFailoverParams(
        latencyWarningMs = remote.latencyWarningMs,
        latencyFailoverMs = remote.latencyFailoverMs,
        consecutiveFailures = remote.consecutiveFailures,
        connectTimeoutMs = remote.connectTimeoutMs,
        requestTimeoutMs = remote.requestTimeoutMs,
        sseReconnectTimeoutMs = remote.sseReconnectTimeoutMs,
        iceDisconnectedGraceMs = remote.iceDisconnectedGraceMs,
        iceRestartTimeoutMs = remote.iceRestartTimeoutMs,
        routeSwitchCooldownMs = remote.routeSwitchCooldownMs,
        minRouteStayMs = remote.minRouteStayMs,
        retryInitialDelayMs = remote.retryInitialDelayMs,
        retryMaxDelayMs = remote.retryMaxDelayMs,
        backoffMultiplier = remote.backoffMultiplier,
        maxRecoveryAttempts = remote.maxRecoveryAttempts,
        torBootstrapTimeoutMs = remote.torBootstrapTimeoutMs
    )

    private fun readCache(): RoutePolicyTable? {
        return runCatching {
            val f = cacheFile
            // These returns exit readCache directly, because runCatching is inline.
            if (!f.exists()) return null
            // Parse errors are caught by runCatching and yield null.
            val resp = gson.fromJson(f.readText(), TransportConfigResponse::class.java) ?: return null
            // Reading the cache also replaces the ICE servers, running on the IO dispatcher.
            IceServerRepository.updateOwnCoturnServers(mapIceServers(resp.ownCoturnServers))
            mapToPolicyTable(resp)
        }.getOrNull()
    }

    private suspend fun writeCache(resp: TransportConfigResponse): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Stores the raw response rather than the mapped table, so reading it runs the
                // same mapping, fallbacks included.
                cacheFile.writeText(gson.toJson(resp))
            }
        }

    companion object {
        /**
         * The delay counts from the end of each fetch, so the actual period is 45 s plus the fetch
         * time.
         */
        private const val POLL_INTERVAL_MS = 45_000L
    }
}
