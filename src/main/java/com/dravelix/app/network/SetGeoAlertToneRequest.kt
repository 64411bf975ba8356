/*
 * Wraps the single tone id to set for geo alerts.
 */
package com.dravelix.app.network

data class SetGeoAlertToneRequest(val toneId: String)
