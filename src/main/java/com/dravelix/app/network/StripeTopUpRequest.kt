/*
 * Holds a requested top-up amount in cents as a non-null Int.
 */
package com.dravelix.app.network

data class StripeTopUpRequest(
    val amountCents: Int
)
