/*
 * Keeps an in-memory map of premium features to their active flag, rebuilt by refresh from the
 * entitlements call under a mutex so refreshes run one at a time; hasEntitlement reads it and
 * clear empties it.
 */
package com.dravelix.app.billing

import com.dravelix.app.network.RetrofitClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object EntitlementManager {

    @Volatile private var cache: Map<PremiumFeature, Boolean> = emptyMap()
    private val mutex = Mutex()

    suspend fun refresh() {
        mutex.withLock {
            // A thrown call or unsuccessful response keeps the previous map.
            runCatching {
                RetrofitClient.create().getEntitlements()
            }.onSuccess { resp ->
                if (resp.isSuccessful) {
                    // Unknown feature keys are skipped.
                    cache = (resp.body()?.entitlements ?: emptyList()).mapNotNull { e ->
                        runCatching { PremiumFeature.valueOf(e.featureKey) }
                            .getOrNull()
                            ?.let { f -> f to e.isActive }
                    }.toMap()
                }
            }
        }
    }

    fun hasEntitlement(feature: PremiumFeature): Boolean {
        // Absent features read as false.
        return cache[feature] == true
    }

    fun clear() {
        cache = emptyMap()
    }
}
