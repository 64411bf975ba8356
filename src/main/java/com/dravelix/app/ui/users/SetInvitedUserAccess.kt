/*
 * Sets an invited user's access to match the switch, using the invited user's id. Success reloads
 * users; otherwise a toast appears and the switch is restored.
 */
package com.dravelix.app.ui.users

import android.widget.Switch
import android.widget.Toast
import com.dravelix.app.network.SetUserAccessRequest
import com.dravelix.app.network.UserProfile

internal suspend fun UsersFragment.setInvitedUserAccess(
    invitedUser: UserProfile,
    isChecked: Boolean,
    invitedUserSwitch: Switch
) {
    try {
        val response = api.setUserAccess(SetUserAccessRequest(invitedUser.id, isChecked))
        if (response.isSuccessful) {
            loadUsers()
        } else {
            Toast.makeText(requireContext(), "Could not update access", Toast.LENGTH_SHORT).show()
            // Restoring the switch to !isChecked undoes the user's toggle so the switch matches
            // the unchanged server state.
            invitedUserSwitch.isChecked = !isChecked
        }
    } catch (e: Exception) {
        Toast.makeText(requireContext(), "Could not update access", Toast.LENGTH_SHORT).show()
        invitedUserSwitch.isChecked = !isChecked
    }
}
