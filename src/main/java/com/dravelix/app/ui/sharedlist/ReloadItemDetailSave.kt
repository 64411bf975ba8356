/*
 * Stores a fetched item detail in the local cache as a JSON string keyed by owner and item,
 * returning any thrown exception as a failed Result instead of throwing it.
 */
package com.dravelix.app.ui.sharedlist

import com.dravelix.app.data.local.SharedListItemDetailEntity
import com.dravelix.app.network.SharedListItemDetailResponse

internal suspend fun reloadItemDetailSave(flow: SharedListFlow, ownerUserId: String, itemId: String, detail: SharedListItemDetailResponse): Result<Unit> {
    return runCatching {
        flow.itemDetailDao.upsert(
            SharedListItemDetailEntity(
                ownerUserId,
                itemId,
                flow.gson.toJson(detail),
            ),
        )
    }
}
