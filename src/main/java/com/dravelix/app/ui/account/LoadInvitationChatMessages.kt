/*
 * Fetches an invitation's chat messages and passes them to the dialog renderer; failed or thrown
 * requests change nothing.
 */
package com.dravelix.app.ui.account

import android.widget.LinearLayout
import android.widget.ScrollView

internal suspend fun AccountSettingsFragment.loadInvitationChatMessages(
    invitationId: String,
    messageList: LinearLayout,
    scrollView: ScrollView,
    currentUserId: String,
) {
    try {
        val resp = api.getInvitationMessages(invitationId)
        // The fragment may have detached while the request was pending.
        if (!isAdded || !resp.isSuccessful) return
        val items = resp.body()?.items.orEmpty()
        showInvitationChatDialogRenderMessages(messageList, scrollView, this, currentUserId, items)
    } catch (_: Exception) {
    }
}
