/*
 * Reads the cached detail for one owner and item pair from the local DAO; the result may be null.
 */
package com.dravelix.app.ui.sharedlist

import com.dravelix.app.data.local.SharedListItemDetailEntity

internal suspend fun reloadItemDetailCached(flow: SharedListFlow, ownerUserId: String, itemId: String): SharedListItemDetailEntity? {
    return flow.itemDetailDao.get(ownerUserId, itemId)
}
