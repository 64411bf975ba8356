/*
 * Models one circle chat message; type defaults to "message", while circle, sender name, image,
 * shared list and timestamps may be absent.
 */
package com.dravelix.app.network

data class CircleMessage(
    val type: String = "message",
    val id: String,
    val circleId: String? = null,
    val senderId: String,
    val senderName: String? = null,
    val messageText: String,
    val imageUrl: String? = null,
    val imageSizeBytes: Int? = null,
    val sharedListId: String? = null,
    val sharedList: SharedListSummary? = null,
    val createdAt: String? = null,
    val editedAt: String? = null
)
