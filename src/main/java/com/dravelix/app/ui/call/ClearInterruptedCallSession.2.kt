/*
 * Clears one owner's interrupted-call row through the app database's DAO.
 */
package com.dravelix.app.ui.call

import android.content.Context
import com.dravelix.app.data.local.AppDatabase

// Removes the stored interrupted-call record of the owner; failures are ignored.
internal suspend fun clearInterruptedCallSession(appContext: Context?, ownerUserId: String) {
    runCatching {
        // A null context throws at !! inside runCatching, so nothing is cleared and no error
        // escapes.
        AppDatabase.getInstance(appContext!!).interruptedCallDao().clear(ownerUserId)
    }
}
