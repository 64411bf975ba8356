/*
 * Only latitude and longitude are required; accuracy, speed, bearing, the string timestamp and the
 * radio snapshot default to null.
 */
package com.dravelix.app.network

data class UpdateLocationRequest(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float? = null,
    val speed: Float? = null,
    val bearing: Float? = null,
    val timestamp: String? = null,
    val radio: RadioSnapshotDto? = null
)
