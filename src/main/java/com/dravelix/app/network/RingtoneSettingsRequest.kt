/*
 * Both fields default to null, and Gson leaves out null fields by default, so only the values that
 * are set get serialized.
 */
package com.dravelix.app.network

data class RingtoneSettingsRequest(
    val ringtoneVolumePercent: Int? = null,
    val vibrateOnCall: Boolean? = null
)
