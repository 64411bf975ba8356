/*
 * Sets a friend's access to match the switch. Success reloads users; a failed response or
 * exception shows a toast and flips the switch back.
 */
package com.dravelix.app.ui.users

import android.widget.Switch
import android.widget.Toast
import com.dravelix.app.network.FindFriendCandidate
import com.dravelix.app.network.SetUserAccessRequest

internal suspend fun UsersFragment.setFriendAccess(
    friend: FindFriendCandidate,
    isChecked: Boolean,
    friendSwitch: Switch
) {
    try {
        val response = api.setUserAccess(SetUserAccessRequest(friend.id, isChecked))
        if (response.isSuccessful) {
            loadUsers()
        } else {
            Toast.makeText(requireContext(), "Could not update access", Toast.LENGTH_SHORT).show()
            // For example, turning the switch on with isChecked true and failing sets it back to
            // false.
            friendSwitch.isChecked = !isChecked
        }
    } catch (e: Exception) {
        Toast.makeText(requireContext(), "Could not update access", Toast.LENGTH_SHORT).show()
        friendSwitch.isChecked = !isChecked
    }
}
