/*
 * Defines an owner's named alert on a target user around a coordinate, with a window in seconds
 * and a list of radii.
 */
package com.dravelix.app.network

data class GeoAlert(
    val id: String,
    val ownerId: String,
    val targetUserId: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val approachingWindowSeconds: Int,
    val radii: List<GeoAlertRadius>,
)
