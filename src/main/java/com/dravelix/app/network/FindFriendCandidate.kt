/*
 * Holds a candidate user's identity, optional profile fields and an outgoing-allowed flag.
 */
package com.dravelix.app.network

data class FindFriendCandidate(
    val id: String,
    val email: String,
    val display_name: String? = null,
    val avatar_url: String? = null,
    val my_outgoing_allowed: Boolean = false
) {
    /**
     * Uses email whenever display_name is null, so the label itself is never null.
     */
    val displayLabel: String get() = display_name ?: email
}
