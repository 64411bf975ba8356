/*
 * One radius of an alert, with its size in meters and an inside flag.
 */
package com.dravelix.app.network

data class GeoAlertRadius(
    val id: String,
    val radiusMeters: Int,
    val isInside: Boolean,
)
