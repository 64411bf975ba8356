/*
 * Reads, inserts and replaces cached call history rows, each scoped to one owner and peer pair;
 * replaceForPeer chains the clear and insert steps.
 */
package com.dravelix.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CallHistoryDao {
    @Query(
        "SELECT * FROM call_history_entity WHERE ownerUserId = :ownerUserId AND peerId = :peerId ORDER BY startedAt DESC",
    )
    suspend fun forPeer(
        ownerUserId: String,
        peerId: String,
    ): List<CallHistoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entries: List<CallHistoryEntity>)

    @Query("DELETE FROM call_history_entity WHERE ownerUserId = :ownerUserId AND peerId = :peerId")
    suspend fun clearForPeer(
        ownerUserId: String,
        peerId: String,
    )

    /**
     * The transaction makes the delete and insert atomic, so a reader never sees the peer's
     * history empty partway through, and rows missing from the new list are dropped.
     */
    @Transaction
    suspend fun replaceForPeer(
        ownerUserId: String,
        peerId: String,
        entries: List<CallHistoryEntity>,
    ) {
        clearForPeer(ownerUserId, peerId)
        upsertAll(entries)
    }
}
