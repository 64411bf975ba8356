/*
 * Holds one circle member's position, with optional display name, accuracy and recording time.
 */
package com.dravelix.app.network

data class CircleMemberLocation(
    val userId: String,
    val displayName: String? = null,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double? = null,
    val recordedAt: String? = null
)
