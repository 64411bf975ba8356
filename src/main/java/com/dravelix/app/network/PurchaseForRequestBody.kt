/*
 * Ties a requestId to a phoneNumber, with optional confirmed costs and currency defaulting to
 * null.
 */
package com.dravelix.app.network

data class PurchaseForRequestBody(
    val requestId: String,
    val phoneNumber: String,
    val confirmedMonthlyCost: String? = null,
    val confirmedUpfrontCost: String? = null,
    val confirmedCurrency: String? = null
)
