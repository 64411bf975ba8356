/*
 * Reads a peer's newest cached chat messages up to a limit, inserts or replaces them, and deletes
 * them by id, always within one owner.
 */
package com.dravelix.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatMessageDao {
    /**
     * Sorting by id DESC breaks ties between messages with equal createdAt, so the order is
     * deterministic. In SQLite a limit of 0 returns nothing.
     */
    @Query(
        "SELECT * FROM chat_messages WHERE ownerUserId = :ownerUserId AND peerId = :peerId ORDER BY createdAt DESC, id DESC LIMIT :limit",
    )
    suspend fun recentForPeer(
        ownerUserId: String,
        peerId: String,
        limit: Int,
    ): List<ChatMessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<ChatMessageEntity>)

    /**
     * Only the given owner's rows are deleted, and an empty id list matches nothing.
     */
    @Query("DELETE FROM chat_messages WHERE ownerUserId = :ownerUserId AND id IN (:ids)")
    suspend fun deleteByIds(
        ownerUserId: String,
        ids: List<String>,
    )
}
