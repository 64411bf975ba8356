package com.dravelix.app.ui.chat

import com.dravelix.app.data.local.toEntity
import com.dravelix.app.network.ChatMessage

/** Writes the messages to the local cache; failures are ignored. */
internal suspend fun ChatFragment.persistMessages(items: List<ChatMessage>, ownerUserId: String) {
    // A failed mapping or upsert is swallowed so the caller continues.
    runCatching {
        val entities = items.map { it.toEntity(ownerUserId, peerId) }
        chatMessageDao.upsertAll(entities)
    }
}
