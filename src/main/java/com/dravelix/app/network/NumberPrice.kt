/*
 * Holds price bounds as strings plus a count; every field defaults to null.
 */
package com.dravelix.app.network

data class NumberPrice(
    val monthlyMin: String? = null,
    val monthlyMax: String? = null,
    val upfrontMin: String? = null,
    val upfrontMax: String? = null,
    val currency: String? = null,
    val count: Int? = null,
)
