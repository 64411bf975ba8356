/*
 * Queries the API for users matching an email and rebuilds the results list with one row per
 * match. The friends list views are passed along to each row builder.
 */
package com.dravelix.app.ui.users

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

internal suspend fun UsersFragment.runFindFriendsSearch(
    email: String,
    resultsList: LinearLayout,
    emptyText: TextView,
    friendsList: LinearLayout,
    noFriendsText: TextView
) {
    try {
        val response = api.searchUserByEmail(email)
        // A failed HTTP response is treated like no matches, so the empty text shows.
        val candidates = if (response.isSuccessful) response.body().orEmpty() else emptyList()
        resultsList.removeAllViews()
        emptyText.visibility = if (candidates.isEmpty()) View.VISIBLE else View.GONE
        candidates.forEach { addFindFriendResultRow(resultsList, friendsList, noFriendsText, it) }
    } catch (e: Exception) {
        // Rows are cleared only after the call returns, so a thrown error leaves the earlier
        // results on screen.
        Toast.makeText(requireContext(), "Search failed", Toast.LENGTH_SHORT).show()
    }
}
