package com.dravelix.app.network

/**
 * Payload used when selecting or changing subscription plan.
 */
data class SelectPlanRequest(
    val plan: String,
    val payLater: Boolean
)
