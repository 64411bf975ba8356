package com.dravelix.app.ui.call

import android.content.Context
import com.dravelix.app.data.local.AppDatabase

/**
 * Clears the persisted interrupted-call record of [ownerUserId].
 *
 * Any failure, including a missing [appContext], is caught and ignored.
 */
internal suspend fun clearInterruptedCallSession(appContext: Context?, ownerUserId: String) {
    runCatching {
        // A null context throws at !!, which runCatching swallows, so nothing is cleared.
        AppDatabase.getInstance(appContext!!).interruptedCallDao().clear(ownerUserId)
    }
}
