/*
 * Revokes a user's access through the API and reloads the users on success. An HTTP failure and a
 * thrown error show the same toast.
 */
package com.dravelix.app.ui.users

import android.widget.Toast

import com.dravelix.app.network.SetUserAccessRequest
import com.dravelix.app.network.UserProfile

internal suspend fun UsersFragment.removeContact(user: UserProfile) {
    try {
        val response = api.setUserAccess(SetUserAccessRequest(user.id, false))
        if (response.isSuccessful) {
            loadUsers()
        } else {
            Toast.makeText(requireContext(), "Could not remove contact", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(requireContext(), "Could not remove contact", Toast.LENGTH_SHORT).show()
    }
}
