/*
 * Wraps the single required plan string sent with a plan request.
 */
package com.dravelix.app.network

data class StripePlanRequest(
    val plan: String
)
