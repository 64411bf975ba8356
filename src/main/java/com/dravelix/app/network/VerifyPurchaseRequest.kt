/*
 * Carries a product id and purchase token; packageName defaults to null.
 */
package com.dravelix.app.network

data class VerifyPurchaseRequest(
    val productId: String,
    val purchaseToken: String,
    val packageName: String? = null
)
