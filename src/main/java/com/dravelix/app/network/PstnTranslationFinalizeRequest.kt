/*
 * Sends a call's duration in seconds and a charge in cents, with its currency code.
 */
package com.dravelix.app.network

data class PstnTranslationFinalizeRequest(
    val pstnCallId: String,
    val durationSeconds: Long,
    val chargedCents: Long,
    val currency: String
)
