/*
 * Holds a named alert point for a target user, with radii in meters and a window in seconds.
 */
package com.dravelix.app.network

data class CreateGeoAlertRequest(
    val targetUserId: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radiiMeters: List<Int>,
    val approachingWindowSeconds: Int
)
