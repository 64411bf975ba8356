/*
 * Wraps one ringtone URL string, the only field this response carries.
 */
package com.dravelix.app.network

data class RingtoneUploadResponse(val ringtoneUrl: String)
