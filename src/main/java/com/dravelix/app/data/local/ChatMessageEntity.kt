/*
 * Room table row holding one chat message stored under an owner user and a peer, with call details
 * and a shared list summary flattened into plain columns.
 */
package com.dravelix.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index lets queries that filter by owner and peer and sort by createdAt use one
 * index.
 */
@Entity(
    tableName = "chat_messages",
    indices  = [Index(value = ["ownerUserId", "peerId", "createdAt"])]
)
/**
 * Only id is the primary key, so one message id stored for another owner or peer stays one row.
 */
data class ChatMessageEntity(
    val ownerUserId: String,
    val peerId: String,
    @PrimaryKey val id: String,
    val type: String,
    val senderId: String?,
    val receiverId: String?,
    val messageText: String?,
    val imageUrl: String?,
    val imageSizeBytes: Int?,
    val createdAt: String?,
    val isDelivered: Boolean,
    val deliveredAt: String?,
    val isRead: Boolean,
    val readAt: String?,
    val callId: String?,
    val direction: String?,
    val outcome: String?,
    val durationSeconds: Int,
    val sharedListId: String?,
    val sharedListTitle: String?,
    val sharedListTotalItems: Int?,
    val sharedListCheckedItems: Int?
)
