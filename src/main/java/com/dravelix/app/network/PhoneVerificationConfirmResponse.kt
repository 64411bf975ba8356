/*
 * Holds a verification confirmation result, where verified defaults to false and phoneNumber to
 * null.
 */
package com.dravelix.app.network

data class PhoneVerificationConfirmResponse(
    val verified: Boolean = false,
    val phoneNumber: String? = null
)
