package com.dravelix.app.ui.chat

/** Deletes the dropped message ids from the local chat cache. */
internal suspend fun ChatFragment.deleteDroppedMessages(ownerUserId: String, droppedIds: Set<String>): Result<Unit> {
    // Failures return as Result.failure instead of throwing to the caller.
    return runCatching {
        chatMessageDao.deleteByIds(ownerUserId, droppedIds.toList())
    }
}
