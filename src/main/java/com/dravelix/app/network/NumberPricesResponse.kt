/*
 * Maps string keys to NumberPrice entries, and an omitted prices argument yields an empty map.
 */
package com.dravelix.app.network

data class NumberPricesResponse(
    val prices: Map<String, NumberPrice> = emptyMap()
)
