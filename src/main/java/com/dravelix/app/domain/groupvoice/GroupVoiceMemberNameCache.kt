/*
 * Keeps member names per circle in memory. put replaces a circle's whole map, and get returns an
 * empty map for an unknown circle.
 */
package com.dravelix.app.domain.groupvoice

/**
 * Per-circle cache of member names as `userId -> displayName`.
 */
object GroupVoiceMemberNameCache {
    private val cache = mutableMapOf<String, Map<String, String>>()
    fun get(circleId: String): Map<String, String> = cache[circleId] ?: emptyMap()
    fun put(circleId: String, names: Map<String, String>) { cache[circleId] = names }
}
