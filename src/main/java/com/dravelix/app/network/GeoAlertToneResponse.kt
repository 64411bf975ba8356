/*
 * Carries three optional string ids, each null unless supplied.
 */
package com.dravelix.app.network

data class GeoAlertToneResponse(val toneId: String? = null, val ownerId: String? = null, val trackedUserId: String? = null)
