/*
 * Holds SIP login credentials, with optional inbound ones that default to null; caller ID may be
 * null.
 */
package com.dravelix.app.network

data class SipCredentialResponse(
    val sipUsername: String,
    val sipPassword: String,
    val callerIdNumber: String?,
    val justCreated: Boolean,
    // Optional inbound credential.
    val inboundSipUsername: String? = null,
    val inboundSipPassword: String? = null,
)
