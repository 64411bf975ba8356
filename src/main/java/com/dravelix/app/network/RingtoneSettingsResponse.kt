/*
 * Carries a non-null volume percent and vibrate flag, unlike the nullable request fields.
 */
package com.dravelix.app.network

data class RingtoneSettingsResponse(
    val ringtoneVolumePercent: Int,
    val vibrateOnCall: Boolean
)
