/*
 * Describes a subscription's plan, status and period end; flags default false, strings default
 * null.
 */
package com.dravelix.app.network

data class StripeSubscription(
    val plan: String? = null,
    val status: String? = null,
    val active: Boolean = false,
    val currentPeriodEnd: String? = null,
    val cancelAtPeriodEnd: Boolean = false
)
