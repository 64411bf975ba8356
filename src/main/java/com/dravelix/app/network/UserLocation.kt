/*
 * Holds one position fix: latitude and longitude are required, while accuracy, speed, bearing and
 * recordedAt are optional.
 */
package com.dravelix.app.network

data class UserLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float? = null,
    val speed: Float? = null,
    val bearing: Float? = null,
    val recordedAt: String? = null
)
