/*
 * Gson-parsed body of a location-trust-status event, carrying only an optional status string.
 */
package com.dravelix.app.data

internal data class LocationTrustStatusPayload(
    val status: String? = null,
)
