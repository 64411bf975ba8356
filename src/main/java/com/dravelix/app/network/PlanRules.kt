/*
 * Holds plan rules; the translation minimum balance defaults to 200 cents.
 */
package com.dravelix.app.network

data class PlanRules(
    val translationMinBalanceCents: Int = 200
)
