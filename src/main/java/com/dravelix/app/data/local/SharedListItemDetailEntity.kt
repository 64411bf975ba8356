/*
 * A Room row that stores a JSON string under the combined key of owner and item.
 */
package com.dravelix.app.data.local

import androidx.room.Entity

@Entity(tableName = "shared_list_item_details", primaryKeys = ["ownerUserId", "itemId"])
data class SharedListItemDetailEntity(
    val ownerUserId: String,
    val itemId: String,
    val json: String,
)
