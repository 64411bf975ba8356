/*
 * Describes the account's plan state; built with no arguments it reports a non-premium FREE plan,
 * default limits and rules, and no purchase required.
 */
package com.dravelix.app.network

data class PlanResponse(
    val plan: String = "FREE",
    val confirmedPlan: String = "FREE",
    val isPremium: Boolean = false,
    val pendingPlan: String? = null,
    val pendingUntil: String? = null,
    val adminGrantedUntil: String? = null,
    val limits: PlanLimits = PlanLimits(),
    val rules: PlanRules = PlanRules(),
    val requiresPurchase: Boolean = false,
    val productId: String? = null
)
