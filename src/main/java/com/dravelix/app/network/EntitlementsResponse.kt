/*
 * Wraps entitlement entries; the list defaults to empty when omitted.
 */
package com.dravelix.app.network

data class EntitlementsResponse(
    val entitlements: List<EntitlementResponse> = emptyList()
)
