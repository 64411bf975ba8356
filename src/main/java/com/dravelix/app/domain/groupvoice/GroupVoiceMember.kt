package com.dravelix.app.domain.groupvoice

/**
 * A member of the voice channel. [displayName] may be null; [connected] tells
 * whether the member is currently connected.
 */
data class GroupVoiceMember(
    val userId: String,
    val displayName: String?,
    val connected: Boolean,
)
