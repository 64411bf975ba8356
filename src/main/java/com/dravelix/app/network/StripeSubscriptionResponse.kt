/*
 * Wraps an optional subscription, which is null by default when none is given.
 */
package com.dravelix.app.network

data class StripeSubscriptionResponse(
    val subscription: StripeSubscription? = null
)
