/*
 * Room access for stored item detail JSON: insert-or-replace by the composite key, and a lookup by
 * owner and item.
 */
package com.dravelix.app.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SharedListItemDetailDao {
    @Upsert
    suspend fun upsert(entity: SharedListItemDetailEntity)

    /**
     * Returns null when no row matches both keys.
     */
    @Query("SELECT * FROM shared_list_item_details WHERE ownerUserId = :ownerUserId AND itemId = :itemId")
    suspend fun get(ownerUserId: String, itemId: String): SharedListItemDetailEntity?
}
