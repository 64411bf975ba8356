/*
 * Describes one feature's entitlement: the granting product and its type, an active flag, and
 * optional source and time strings.
 */
package com.dravelix.app.network

data class EntitlementResponse(
    val featureKey: String,
    val productId: String,
    val productType: String,
    val isActive: Boolean,
    val purchaseSource: String? = null,
    val expiresAt: String? = null,
    val lastVerifiedAt: String? = null,
    val updatedAt: String? = null
)
