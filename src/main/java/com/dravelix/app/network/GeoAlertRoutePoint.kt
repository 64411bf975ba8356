/*
 * Holds one route coordinate; accuracy and timestamp are optional, distance defaults to zero.
 */
package com.dravelix.app.network

data class GeoAlertRoutePoint(val latitude: Double, val longitude: Double, val accuracyMeters: Double? = null, val recordedAt: String? = null, val distanceMeters: Double = 0.0)
