/*
 * Charge result with amounts in integer cents; newBalanceCents may be null, and ratePerMinute is a
 * Double.
 */
package com.dravelix.app.network

data class ChargeCallResponse(
    val chargedCents: Long,
    val newBalanceCents: Long?,
    val ratePerMinute: Double,
    val currency: String,
    val alreadyCharged: Boolean
)
