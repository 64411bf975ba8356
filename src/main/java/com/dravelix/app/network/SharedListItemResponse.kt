/*
 * Value for one entry on a list item: the three ids are required, checked defaults to false, and
 * every other field defaults to null.
 */
package com.dravelix.app.network

data class SharedListItemResponse(
    val id: String,
    val itemId: String,
    val userId: String,
    val userName: String? = null,
    val text: String? = null,
    val numericValue: Double? = null,
    val unit: String? = null,
    val photoUrl: String? = null,
    val videoUrl: String? = null,
    val checked: Boolean = false,
    val createdAt: String? = null
)
