/*
 * Carries the phone number to dial, with an optional display name defaulting to null.
 */
package com.dravelix.app.network

data class StartPstnCallRequest(
    val phoneNumber: String,
    val displayName: String? = null
)
