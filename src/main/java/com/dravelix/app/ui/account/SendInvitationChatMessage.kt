/*
 * Posts a chat message for an invitation, then reloads the whole message list so the new entry
 * appears through the normal render path.
 */
package com.dravelix.app.ui.account

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.dravelix.app.network.SendInvitationMessageRequest

internal suspend fun AccountSettingsFragment.sendInvitationChatMessage(
    invitationId: String,
    text: String,
    messageList: LinearLayout,
    scrollView: ScrollView,
    currentUserId: String,
) {
    try {
        api.sendInvitationMessage(invitationId, SendInvitationMessageRequest(text))
        loadInvitationChatMessages(invitationId, messageList, scrollView, currentUserId)
    } catch (_: Exception) {
        // The toast needs a context, which requireContext only has while the fragment is attached.
        if (isAdded) {
            Toast.makeText(requireContext(), "Could not send message", Toast.LENGTH_SHORT).show()
        }
    }
}
