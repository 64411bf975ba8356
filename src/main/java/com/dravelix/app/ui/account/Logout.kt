package com.dravelix.app.ui.account

import com.dravelix.app.data.CirclesLocalStore
import com.dravelix.app.data.ContactGroupsLocalStore
import com.dravelix.app.data.UsersLocalStore
import com.dravelix.app.domain.telephony.TelnyxLine
import com.dravelix.app.ui.MainActivity

/** Signs the user out, wipes the per-user local data and returns to the login screen. */
internal suspend fun logout(fragment: AccountSettingsFragment) {
    // Drop this device's push token. Best effort: a failure here must NOT
    // block logout (the user is signing out regardless).
    try {
        // This runs while the session is still set, before clearSession() below.
        fragment.api.clearPushToken()
    } catch (_: Exception) { }
    // Capture the user id BEFORE clearing the session, so the local stores
    // are cleared for THAT user.
    val userId = fragment.sessionManager.currentUserId
    // Stop the Telnyx line before the session is cleared.
    TelnyxLine.stop()
    // After this, the stores are cleared with the id captured above, not one read from the cleared
    // session.
    fragment.sessionManager.clearSession()
    UsersLocalStore.clear(fragment.requireContext(), userId)
    // Same per-user teardown for contact groups.
    ContactGroupsLocalStore.clear(fragment.requireContext(), userId)
    // ...and for circles.
    CirclesLocalStore.clear(fragment.requireContext(), userId)
    (fragment.requireActivity() as MainActivity).showLoginScreen()
}
