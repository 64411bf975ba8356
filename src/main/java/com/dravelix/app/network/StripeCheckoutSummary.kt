/*
 * Summarizes a checkout's payment; every field has a default, so a no-argument instance is
 * possible.
 */
package com.dravelix.app.network

data class StripeCheckoutSummary(
    val paid: Boolean = false,
    val purpose: String? = null,
    val plan: String? = null,
    val amountCents: Long? = null,
    val currency: String? = null,
    val email: String? = null
)
