/*
 * Copies a peer's presence fields onto the chat fragment, but only while it is attached.
 */
package com.dravelix.app.ui.chat

import com.dravelix.app.network.UserProfile

internal fun ChatFragment.applyPeerProfile(profile: UserProfile) {
    if (!isAdded) return
    peerIsOnline = profile.is_online || profile.isOnline
    // Uses lastSeenAt only when last_seen_at is null.
    peerLastSeenAt = profile.last_seen_at ?: profile.lastSeenAt
    peerConnectionStatus = profile.effectiveConnectionStatus
}
