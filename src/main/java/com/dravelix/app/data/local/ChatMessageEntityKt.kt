/*
 * Converts in both directions between the network ChatMessage and the Room row. The caller
 * supplies owner and peer on the way in, and they are dropped on the way out. The nested shared
 * list summary is split into three columns and rebuilt from them. JvmName fixes the Java class
 * name for these top-level functions.
 */
@file:JvmName("ChatMessageEntityKt")

package com.dravelix.app.data.local

import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.SharedListSummary

/**
 * sharedListId is copied from the message itself, while the title and counts come from sharedList.
 * A null sharedList leaves those three columns null even when an id is present.
 */
fun ChatMessage.toEntity(ownerUserId: String, peerId: String) = ChatMessageEntity(
    ownerUserId  = ownerUserId,
    peerId       = peerId,
    id           = id,
    type         = type,
    senderId     = senderId,
    receiverId   = receiverId,
    messageText  = messageText,
    imageUrl     = imageUrl,
    imageSizeBytes = imageSizeBytes,
    createdAt    = createdAt,
    isDelivered  = isDelivered,
    deliveredAt  = deliveredAt,
    isRead       = isRead,
    readAt       = readAt,
    callId       = callId,
    direction    = direction,
    outcome      = outcome,
    durationSeconds = durationSeconds,
    sharedListId          = sharedListId,
    sharedListTitle       = sharedList?.title,
    sharedListTotalItems  = sharedList?.totalItems,
    sharedListCheckedItems = sharedList?.checkedItems
)

/**
 * The summary is rebuilt only when sharedListId is non-null. For example, an id with a null title
 * and null counts gives SharedListSummary(id, "", 0, 0).
 */
fun ChatMessageEntity.toMessage() = ChatMessage(
    type          = type,
    id            = id,
    senderId      = senderId,
    receiverId    = receiverId,
    messageText   = messageText,
    imageUrl      = imageUrl,
    imageSizeBytes = imageSizeBytes,
    createdAt     = createdAt,
    isDelivered   = isDelivered,
    deliveredAt   = deliveredAt,
    isRead        = isRead,
    readAt        = readAt,
    callId        = callId,
    direction     = direction,
    outcome       = outcome,
    durationSeconds = durationSeconds,
    sharedListId  = sharedListId,
    sharedList    = if (sharedListId != null)
        SharedListSummary(sharedListId, sharedListTitle ?: "", sharedListTotalItems ?: 0, sharedListCheckedItems ?: 0)
    else null
)
