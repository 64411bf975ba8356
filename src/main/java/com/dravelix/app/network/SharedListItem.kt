/*
 * Describes one shared list item, linked to its list through listId.
 */
package com.dravelix.app.network

data class SharedListItem(
    val id: String,
    val listId: String,
    val createdBy: String,
    val creatorName: String? = null,
    val text: String? = null,
    val additionalText: String? = null,
    val numericValue: Double? = null,
    val unit: String? = null,
    val photoUrl: String? = null,
    val videoUrl: String? = null,
    val checked: Boolean = false,
    val position: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val responseCount: Int? = null,
    val latestResponse: SharedListItemResponse? = null,
)
