/*
 * Pairs a required id and title with item counts that default to zero.
 */
package com.dravelix.app.network

data class SharedListSummary(
    val id: String,
    val title: String,
    val totalItems: Int = 0,
    val checkedItems: Int = 0
)
