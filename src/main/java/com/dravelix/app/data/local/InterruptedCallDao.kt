/*
 * Room access to interrupted_call, keyed by owner; set uses REPLACE, so each owner keeps at most
 * one stored interrupted call.
 */
package com.dravelix.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface InterruptedCallDao {
    @Query("DELETE FROM interrupted_call WHERE ownerUserId = :ownerUserId")
    suspend fun clear(ownerUserId: String)
    /**
     * Returns null when the owner has no stored call.
     */
    @Query("SELECT * FROM interrupted_call WHERE ownerUserId = :ownerUserId LIMIT 1")
    suspend fun get(ownerUserId: String): InterruptedCallEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun set(entity: InterruptedCallEntity)
}
