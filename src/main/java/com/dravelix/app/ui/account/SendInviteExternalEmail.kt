/*
 * Emails an invitation link with a comment to an outside recipient; on success it clears both
 * inputs, shows a sent notice and reloads the invitation history, and any failure shows a toast.
 */
package com.dravelix.app.ui.account

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dravelix.app.network.SendInvitationEmailRequest
import kotlin.jvm.internal.Ref

internal suspend fun AccountSettingsFragment.sendInviteExternalEmail(
    invitationId: String,
    recipientEmail: String,
    link: String,
    comment: String,
    emailInput: EditText,
    messageInput: EditText,
    emailStatusText: TextView,
    historyRequestId: Ref.IntRef,
    historyList: LinearLayout,
    historyEmptyText: TextView,
) {
    try {
        val resp = api.sendInvitationEmail(
            invitationId,
            SendInvitationEmailRequest(recipientEmail, link, comment),
        )
        // Nothing is touched after the fragment detaches, since its views may be gone.
        if (!isAdded) return
        if (resp.isSuccessful) {
            emailInput.setText("")
            messageInput.setText("")
            emailStatusText.text = "Sent to $recipientEmail"
            emailStatusText.visibility = View.VISIBLE
            // The incremented id is passed along with its ref, so the history load can compare
            // against the latest request number.
            loadInvitationHistory(this, ++historyRequestId.element, historyRequestId, historyList, historyEmptyText)
        } else {
            Toast.makeText(requireContext(), "Could not send email", Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {
        if (isAdded) {
            Toast.makeText(requireContext(), "Could not send email", Toast.LENGTH_SHORT).show()
        }
    }
}
