/*
 * Holds a send-verification result; by default, status is "pending", alreadyVerified is false, and
 * there is no phone number or resend delay.
 */
package com.dravelix.app.network

data class PhoneVerificationSendResponse(
    val status: String = "pending",
    val phoneNumber: String? = null,
    val alreadyVerified: Boolean = false,
    val resendAfterSeconds: Int? = null
)
