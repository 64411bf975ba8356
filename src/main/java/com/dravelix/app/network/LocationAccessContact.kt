/*
 * Pairs a contact with whether location sharing is allowed and until when.
 */
package com.dravelix.app.network

data class LocationAccessContact(
    val id: String,
    val email: String,
    val display_name: String? = null,
    val avatar_url: String? = null,
    val location_allowed: Boolean = false,
    val location_expires_at: String? = null
) {
    /**
     * Shows display_name, or email when display_name is null.
     */
    val displayLabel: String
        get() = display_name ?: email
}
