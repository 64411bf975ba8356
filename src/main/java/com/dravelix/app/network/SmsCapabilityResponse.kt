/*
 * Carries a capable flag and a reason string that may be null.
 */
package com.dravelix.app.network

data class SmsCapabilityResponse(
    val capable: Boolean,
    val reason: String?,
)
