/*
 * Result of a checkout: optional url and plan, plus upgraded flag defaulting false.
 */
package com.dravelix.app.network

data class StripeCheckoutResponse(
    val url: String? = null,
    val upgraded: Boolean = false,
    val plan: String? = null
)
