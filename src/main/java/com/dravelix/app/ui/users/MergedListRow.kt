/*
 * Holds one row of a merged list, where user or circle may be null, keyed by key and sorted by
 * activityMs.
 */
package com.dravelix.app.ui.users

import com.dravelix.app.network.Circle
import com.dravelix.app.network.UserProfile

data class MergedListRow(
    val key: String,
    val user: UserProfile?,
    val circle: Circle?,
    val activityMs: Long
)
