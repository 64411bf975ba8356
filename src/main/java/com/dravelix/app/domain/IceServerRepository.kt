package com.dravelix.app.domain

import android.util.Log
import com.dravelix.app.network.ApiService

object IceServerRepository {
    private const val TAG = "IceServerRepository"

    // TIER 1 — the default STUN/TURN list, replaced by the backend's list on refresh().
    @Volatile
    var servers: List<IceServerConfig> = DefaultIceServers.stun
        private set

    /**
     * TIER 2 — the user's own coturn servers.
     */
    @Volatile
    var ownCoturnServers: List<IceServerConfig> = emptyList()
        private set

    fun updateOwnCoturnServers(servers: List<IceServerConfig>) {
        ownCoturnServers = servers
        Log.d(TAG, "Own-coturn (TIER2) server list updated: ${servers.size} entr(y/ies)")
    }

    /**
     * Tier 0 — STUN-only servers.
     */
    fun tier0Servers(): List<IceServerConfig> = DefaultIceServers.stunOnly

    /**
     * Tier 1 — the resolved `servers` list (defaults, or the list the backend
     * issued via refresh()).
     */
    fun tier1Servers(): List<IceServerConfig> = servers

    /** Tier 2 — the user's own coturn. */
    fun tier2Servers(): List<IceServerConfig> = ownCoturnServers

    suspend fun refresh(api: ApiService) {
        try {
            val response = api.getTurnCredentials()
            if (response.isSuccessful) {
                // Only a successful, non-empty reply replaces the list; each entry gives a single
                // URL, and the defaults, STUN included, are dropped.
                val remote = response.body().orEmpty()
                if (remote.isNotEmpty()) {
                    servers = remote.map {
                        IceServerConfig(listOf(it.urls), it.username, it.credential)
                    }
                    Log.d(TAG, "Loaded ${servers.size} ICE servers from backend TURN proxy")
                }
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // This is rethrown so coroutine cancellation propagates instead of being logged as a
            // load failure.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load TURN credentials, keeping previous/default ICE servers: ${e.message}")
        }
    }
}
