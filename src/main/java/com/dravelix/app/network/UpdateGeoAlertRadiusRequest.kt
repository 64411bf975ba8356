/*
 * Holds a geo alert radius as a whole number of meters.
 */
package com.dravelix.app.network

data class UpdateGeoAlertRadiusRequest(val radiusMeters: Int)
