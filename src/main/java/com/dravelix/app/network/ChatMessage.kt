/*
 * Holds one chat record whose nullable fields cover text, image, call and shared-list content,
 * with delivery and read state alongside.
 */
package com.dravelix.app.network

/**
 * Only id has no default, so a record can be built from id alone, with type "message", both flags
 * false and durationSeconds 0.
 */
data class ChatMessage(
    val type: String = "message",
    val id: String,
    val senderId: String? = null,
    val receiverId: String? = null,
    val messageText: String? = null,
    val imageUrl: String? = null,
    val imageSizeBytes: Int? = null,
    val createdAt: String? = null,
    val editedAt: String? = null,
    val isDelivered: Boolean = false,
    val deliveredAt: String? = null,
    val isRead: Boolean = false,
    val readAt: String? = null,
    val callId: String? = null,
    val direction: String? = null,
    val outcome: String? = null,
    val durationSeconds: Int = 0,
    val sharedListId: String? = null,
    val sharedList: SharedListSummary? = null,
)
