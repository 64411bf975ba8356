package com.dravelix.app.ui.users

import com.dravelix.app.network.CallSession
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.UserProfile

internal suspend fun UsersFragment.handlePresenceEvent(
    event: String,
    currentUserId: String,
    data: String
) {
    // Events can arrive after the fragment is detached, when requireContext and rendering would
    // fail.
    if (!isAdded) return
    when (event) {
        "presence-updated" -> {
            // Malformed payloads are dropped, and users not in the cache are ignored.
            val updated = runCatching { gson.fromJson(data, UserProfile::class.java) }.getOrNull() ?: return
            val index = usersCache.indexOfFirst { it.id == updated.id }
            if (index >= 0) {
                val current = usersCache[index]
                // Either spelling of each field may be filled, so both are read and both are
                // written back. For example, is_online=false and isOnline=true gives true in both.
                val online = updated.is_online || updated.isOnline
                usersCache = usersCache.toMutableList().also {
                    it[index] = current.copy(
                        is_online = online,
                        isOnline = online,
                        last_seen_at = updated.last_seen_at ?: updated.lastSeenAt ?: current.last_seen_at,
                        lastSeenAt = updated.lastSeenAt ?: updated.last_seen_at ?: current.lastSeenAt,
                        connection_status = updated.connection_status ?: current.connection_status,
                        avatarUrl = updated.avatarUrl ?: updated.avatar_url ?: current.avatarUrl,
                        avatar_url = updated.avatar_url ?: updated.avatarUrl ?: current.avatar_url,
                        languageCode = updated.languageCode ?: updated.language_code ?: current.languageCode,
                        language_code = updated.language_code ?: updated.languageCode ?: current.language_code
                    )
                }
                renderUsers(usersCache)
            }
        }
        "new-message" -> {
            val message = runCatching { gson.fromJson(data, ChatMessage::class.java) }.getOrNull() ?: return
            // A message without a sender has no row to update.
            val senderId = message.senderId ?: return
            applyActivityUpdate(senderId) {
                it.copy(
                    activityType = "message",
                    activityAt = message.createdAt,
                    activityPreview = message.messageText.orEmpty().substringBefore('\n').trim().take(160),
                    activityDirection = if (message.senderId == currentUserId) "outgoing" else "incoming",
                    activityUnread = false
                )
            }
        }
        "call-updated" -> {
            val session = runCatching { gson.fromJson(data, CallSession::class.java) }.getOrNull() ?: return
            // Only finished calls update the row, so ringing or in-progress updates are skipped.
            if (session.status !in setOf("declined", "cancelled", "ended", "timeout")) return
            // Sessions where the current user is neither caller nor callee are ignored.
            val otherUserId = when (currentUserId) {
                session.callerId -> session.calleeId
                session.calleeId -> session.callerId
                else -> return
            }
            val direction = if (session.callerId == currentUserId) "outgoing" else "incoming"
            // An incoming call that was never answered counts as unread
            val showUnread = direction == "incoming" && session.status != "ended"
            applyActivityUpdate(otherUserId) {
                it.copy(
                    activityType = "call",
                    activityAt = session.endedAt ?: session.updatedAt,
                    activityPreview = null,
                    activityDirection = direction,
                    activityUnread = showUnread
                )
            }
        }
    }
}
