/*
 * Builds the invitation parts of the account-settings screen: one row per invitation in a history
 * list, a polled chat dialog for chat-enabled invitations, and time labels derived from each
 * invitation's duration and expiry. It also provides helpers that prompt for a value and open a
 * built link, or copy an invite link to the clipboard. A history row sends its tap either to the
 * chat dialog or to the shared statistics dialog, depending on allowChat. The chat dialog's
 * polling loop and its dismiss listener share one Job, so polling stops when the dialog closes.
 * Every view is inflated from requireContext() and every coroutine runs in lifecycleScope, so
 * these methods must only be called while the fragment is attached.
 */
package com.dravelix.app.ui.account

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.InvitationResponse
import com.dravelix.app.network.SendMessageRequest
import com.dravelix.app.ui.common.ContactUiUtils
import com.dravelix.app.ui.common.capWidthToAppColumn
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AccountSettingsFragment : Fragment() {

    companion object {
        /**
         * Argument key under which newInstance stores whether the invite dialog should open.
         */
        const val ARG_OPEN_INVITE_DIALOG = "arg_open_invite_dialog"

        /**
         * The default is false, so a plain newInstance() still writes the key explicitly into the
         * arguments Bundle.
         */
        fun newInstance(openInviteDialog: Boolean = false): AccountSettingsFragment {
            return AccountSettingsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_OPEN_INVITE_DIALOG, openInviteDialog)
                }
            }
        }
    }

    /**
     * Inflates with attachToRoot false and adds the row at the end, so container supplies the
     * layout params. The title falls back from guestName to recipientEmail to a fixed label. For
     * example, 172800 seconds of access with 90 minutes left gives "2d access · 1h 30m left".
     */
    private fun addInvitationHistoryRow(container: LinearLayout, invitation: InvitationResponse) {
        val row = LayoutInflater.from(requireContext())
            .inflate(R.layout.invitation_list_item, container, false)
        val title = row.findViewById<TextView>(R.id.invitationRowTitle)
        val subtitle = row.findViewById<TextView>(R.id.invitationRowSubtitle)
        val statusBadge = row.findViewById<TextView>(R.id.invitationRowStatusBadge)
        title.text = invitation.guestName ?: invitation.recipientEmail ?: "Link-only invitation"
        subtitle.text = "${formatInvitationDuration(invitation.accessDurationSeconds)} access \u00b7 " +
            formatRemainingLabel(invitation)
        // Chat-enabled invitations always show a CHAT badge, whatever their status, and open the
        // chat dialog. All other invitations show their status, with null shown as WAITING, and
        // open the statistics dialog.
        if (invitation.allowChat) {
            statusBadge.text = "CHAT"
            row.setOnClickListener {
                showInvitationChatDialog(invitation.id, invitation.recipientEmail ?: "Guest chat")
            }
        } else {
            statusBadge.text = (invitation.status ?: "waiting").uppercase()
            row.setOnClickListener {
                ContactUiUtils.showInvitationStatsDialog(
                    requireContext(),
                    lifecycleScope,
                    api,
                    invitation.id,
                    invitation.recipientEmail ?: "Invitation statistics"
                )
            }
        }
        container.addView(row)
    }

    /**
     * Holds one dialog together with its title, message, input, error text and three buttons, so
     * they can be passed as a single value.
     */
    private class PhoneDialogParts(
        val dialog: AlertDialog,
        val title: TextView,
        val message: TextView,
        val input: EditText,
        val error: TextView,
        val cancel: Button,
        val secondary: Button,
        val primary: Button,
    )

    /** Chat dialog for an invitation; reloads the messages every three seconds while open. */
    private fun showInvitationChatDialog(invitationId: String, title: String) {
        /**
         * The parent is null because the AlertDialog becomes the view's parent through setView.
         */
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_invitation_chat, null)
        val chatTitle = dialogView.findViewById<TextView>(R.id.invitationChatTitle)
        val chatScroll = dialogView.findViewById<ScrollView>(R.id.invitationChatScrollView)
        val messageList = dialogView.findViewById<LinearLayout>(R.id.invitationChatMessageList)
        val input = dialogView.findViewById<EditText>(R.id.invitationChatInput)
        chatTitle.text = title

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        /**
         * A transparent window background lets the layout's own background show instead of the
         * default dialog frame.
         */
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<View>(R.id.invitationChatCloseButton)
            .setOnClickListener { dialog.dismiss() }

        /**
         * Read once when the dialog opens; every render compares sender ids against this value to
         * choose own or peer styling.
         */
        val currentUserId = sessionManager.currentUserId

        /**
         * Rebuilds the whole list on each call instead of diffing it, so an unchanged poll redraws
         * the same rows and an empty list just clears the view.
         */
        fun renderMessages(messages: List<ChatMessage>) {
            messageList.removeAllViews()
            for (message in messages) {
                val row = LayoutInflater.from(requireContext())
                    .inflate(R.layout.chat_message_item, messageList, false)
                val messageBubble = row.findViewById<TextView>(R.id.messageBubble)
                val messageMeta = row.findViewById<TextView>(R.id.messageMeta)
                val isOwn = message.senderId == currentUserId

                messageBubble.text = message.messageText
                messageBubble.elevation = 6f
                (row as LinearLayout).let {
                    if (isOwn) {
                        it.gravity = Gravity.END
                        messageBubble.setBackgroundResource(R.drawable.bubble_own)
                        messageBubble.setTextColor(Color.WHITE)
                        messageMeta.gravity = Gravity.END
                    } else {
                        it.gravity = Gravity.START
                        messageBubble.setBackgroundResource(R.drawable.bubble_peer)
                        messageBubble.setTextColor(Color.WHITE)
                        messageMeta.gravity = Gravity.START
                    }
                }
                messageList.addView(row)
            }
            // Posted so the scroll runs after the new rows are laid out, rather than against the
            // old content height.
            chatScroll.post { chatScroll.fullScroll(View.FOCUS_DOWN) }
        }

        /**
         * Each call launches its own coroutine. A failed fetch is only logged, so the last
         * rendered messages stay on screen until a later poll succeeds.
         */
        fun loadMessages() {
            lifecycleScope.launch {
                try {
                    val messages = api.getInvitationMessages(invitationId)
                    renderMessages(messages)
                } catch (e: Exception) {
                    android.util.Log.w("INV_CHAT_POLL", "load failed", e)
                }
            }
        }

        /**
         * Declared before the send and dismiss listeners so both closures capture the same
         * variable; it is assigned only after the first load starts.
         */
        var ticker: Job? = null

        dialogView.findViewById<View>(R.id.invitationChatSendButton).setOnClickListener {
            // Empty or whitespace-only input is ignored. The field is cleared before the network
            // call, so the text is not restored if sending fails.
            val text = input.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return@setOnClickListener
            input.setText("")
            lifecycleScope.launch {
                try {
                    api.sendInvitationMessage(invitationId, SendMessageRequest(text))
                    // Reloads right after a successful send, so the new message appears without
                    // waiting up to three seconds for the next poll.
                    loadMessages()
                } catch (e: Exception) {
                    android.util.Log.e("INV_CHAT_SEND", "send failed", e)
                    android.widget.Toast.makeText(
                        requireContext(),
                        "Could not send message",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        /**
         * Cancelling the ticker ends the polling loop; otherwise it would keep fetching until
         * lifecycleScope itself is cancelled.
         */
        dialog.setOnDismissListener { ticker?.cancel() }

        loadMessages()
        /**
         * Waits before each reload, so together with the immediate load above, messages are
         * fetched at 0s, 3s, 6s and so on while the dialog is open.
         */
        ticker = lifecycleScope.launch {
            while (true) {
                delay(3000)
                loadMessages()
            }
        }

        dialog.show()
        capWidthToAppColumn(dialog, requireContext())
    }

    /**
     * Status decides first: expired is always true, while waiting and revoked are always false.
     * Any other status compares expiresAt with the clock, and a missing or unparseable timestamp
     * counts as not expired. An expiry exactly equal to now counts as expired.
     */
    private fun isInvitationExpiredByTime(invitation: InvitationResponse): Boolean {
        if (invitation.status == "expired") return true
        if (invitation.status == "waiting" || invitation.status == "revoked") return false
        val expiresAt = parseIsoInstantMillis(invitation.expiresAt) ?: return false
        return (expiresAt - System.currentTimeMillis()) <= 0L
    }

    /**
     * Whole days are used when there is at least one; otherwise hours, truncated, so 5400 seconds
     * gives "1h" and 1800 gives "0h". Zero or negative input gives "?".
     */
    private fun formatInvitationDuration(totalSeconds: Int): String {
        if (totalSeconds <= 0) return "?"
        val totalDays = totalSeconds / 86_400
        return if (totalDays >= 1) {
            "${totalDays}d"
        } else {
            val hours = totalSeconds / 3_600
            "${hours}h"
        }
    }

    /**
     * Only the form with exactly three fractional digits and a literal trailing Z parses.
     * Timestamps without milliseconds or with a numeric offset yield null, as do null and blank
     * strings.
     */
    private fun parseIsoInstantMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            // UTC must be set because the quoted 'Z' is matched as plain text and carries no zone.
            // A new formatter is built on every call, since SimpleDateFormat is not thread-safe.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            fmt.parse(iso)?.time
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Named statuses map to fixed labels, and a missing expiry gives a dash. For other statuses
     * the remaining time is truncated to whole minutes. For example, 1530 minutes gives 1530/1440
     * = 1 day, 90/60 = 1 hour and 1530%60 = 30 minutes, so "1d 1h 30m left". Under one minute
     * shows "0h 0m left".
     */
    private fun formatRemainingLabel(invitation: InvitationResponse): String {
        return when (invitation.status) {
            "waiting" -> "not opened yet"
            "revoked" -> "revoked"
            "expired" -> "expired"
            else -> {
                val expiresAtMs = parseIsoInstantMillis(invitation.expiresAt)
                    ?: return "—"
                val remainingMs = expiresAtMs - System.currentTimeMillis()
                if (remainingMs <= 0L) {
                    "expired"
                } else {
                    val totalMinutes = remainingMs / 60_000
                    val remainingDays = totalMinutes / (60 * 24)
                    val remainingHours = (totalMinutes % (60 * 24)) / 60
                    val remainingMinutes = totalMinutes % 60
                    buildString {
                        if (remainingDays > 0) append("${remainingDays}d ")
                        append("${remainingHours}h ${remainingMinutes}m left")
                    }
                }
            }
        }
    }

    /**
     * On Send, the trimmed value is passed through buildUrl and opened with ACTION_VIEW. Empty
     * input just closes the dialog, because the positive button dismisses it either way. If no app
     * can handle the link, a toast is shown instead.
     */
    private fun promptAndOpenDeepLink(
        title: String,
        hint: String,
        inputType: Int,
        buildUrl: (String) -> String,
    ) {
        val input = EditText(requireContext()).apply {
            this.inputType = inputType
            this.hint = hint
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(input)
            .setPositiveButton("Send") { _, _ ->
                val value = input.text?.toString()?.trim().orEmpty()
                if (value.isEmpty()) return@setPositiveButton
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(buildUrl(value))))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(requireContext(), "Could not open the link", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
        capWidthToAppColumn(dialog, requireContext())
    }

    /**
     * Replaces the clipboard's current content with the link as labelled plain text, then confirms
     * with a toast.
     */
    private fun copyInviteLink(link: String) {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Connector invitation link", link))
        Toast.makeText(requireContext(), "Link copied", Toast.LENGTH_SHORT).show()
    }
}
