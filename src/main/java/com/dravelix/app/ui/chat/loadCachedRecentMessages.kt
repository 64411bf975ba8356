package com.dravelix.app.ui.chat

import com.dravelix.app.data.local.toMessage
import com.dravelix.app.network.ChatMessage

/** Fetches the 15 most recent cached messages for the peer, oldest first. */
internal suspend fun ChatFragment.loadCachedRecentMessages(ownerUserId: String): List<ChatMessage> {
    // Reversing the newest-first rows gives oldest first.
    return chatMessageDao.recentForPeer(ownerUserId, peerId, 15)
        .map { it.toMessage() }
        .reversed()
}
