/*
 * Carries a call id, destination and duration in whole seconds for charging.
 */
package com.dravelix.app.network

data class ChargeCallRequest(
    val destination: String,
    val durationSeconds: Long,
    val callId: String
)
