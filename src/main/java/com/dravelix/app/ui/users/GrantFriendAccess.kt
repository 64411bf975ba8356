/*
 * Grants access to a friend-search candidate through the API. On success, it moves the candidate's
 * row from the search results into the current friends list and then reloads users. On a failed
 * response or any exception, it shows a toast and turns the allow switch back off.
 */
package com.dravelix.app.ui.users

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.dravelix.app.network.FindFriendCandidate
import com.dravelix.app.network.SetUserAccessRequest

internal suspend fun UsersFragment.grantFriendAccess(
    candidate: FindFriendCandidate,
    resultsContainer: LinearLayout,
    candidateRow: View,
    currentFriendsContainer: LinearLayout,
    emptyCurrentFriendsText: TextView,
    allowSwitch: Switch
) {
    try {
        // The true flag in the request is the grant; this call never revokes access.
        val response = api.setUserAccess(SetUserAccessRequest(candidate.id, true))
        if (response.isSuccessful) {
            resultsContainer.removeView(candidateRow)
            // The copy sets my_outgoing_allowed to true so the new friend row is built showing the
            // granted access.
            addCurrentFriendRow(currentFriendsContainer, emptyCurrentFriendsText, candidate.copy(my_outgoing_allowed = true), true)
            loadUsers()
        } else {
            Toast.makeText(requireContext(), "Could not update access", Toast.LENGTH_SHORT).show()
            allowSwitch.isChecked = false
        }
    } catch (e: Exception) {
        Toast.makeText(requireContext(), "Could not update access", Toast.LENGTH_SHORT).show()
        allowSwitch.isChecked = false
    }
}
