/*
 * Wraps one ringtone id string, the only field in the payload.
 */
package com.dravelix.app.network

data class SelectRingtoneRequest(val ringtoneId: String)
