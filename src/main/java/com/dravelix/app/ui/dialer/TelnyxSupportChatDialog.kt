/*
 * Shows the support thread of one number request in a dialog: a scrolling list of messages above a
 * reply box. A single local render function rebuilds the list, and two paths call it: the first
 * load, which starts right after the dialog is shown, and each successful Send, whose answer
 * carries the whole thread. Both network calls run in the caller's scope.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.dravelix.app.network.PostTelnyxCommentRequest
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.TelnyxComment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A number request's conversation with the phone network's support: their comments and the user's replies. */
object TelnyxSupportChatDialog {

    /** The colour of support's words. */
    val INK_VIOLET = Color.parseColor("#5E35B1")

    fun show(context: Context, scope: CoroutineScope, requestId: String, title: String) {
        val api = RetrofitClient.create()
        val lines = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        val input = EditText(context).apply { hint = "Reply to support" }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The scroll area has a height of 0 and a weight of 1, so it takes whatever space is
            // left and the reply box always stays visible under it.
            addView(ScrollView(context).apply { addView(lines) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(input)
        }
        // Each call throws away every row and builds the list again from the given comments, so a
        // render shows the server's full thread.
        fun render(comments: List<TelnyxComment>) {
            lines.removeAllViews()
            // An empty list still shows one line, so the dialog never opens blank.
            if (comments.isEmpty()) lines.addView(TextView(context).apply { text = "No messages yet." })
            comments.forEach { comment ->
                lines.addView(TextView(context).apply {
                    text = (if (comment.fromSupport) "Support: " else "You: ") + comment.body
                    setTextColor(if (comment.fromSupport) INK_VIOLET else Color.BLACK)
                    setPadding(0, 8, 0, 8)
                })
            }
        }
        // Send has no listener here because the dialog would close on any click a builder listener
        // handles.
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(body)
            .setPositiveButton("Send", null)
            .setNegativeButton("Close", null)
            .create()
        // The dialog's buttons only exist once it is shown, so the Send button's own click
        // listener is set here; that click leaves the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = input.text.toString().trim()
                // A reply that is empty or only whitespace is ignored and sends nothing.
                if (text.isEmpty()) return@setOnClickListener
                scope.launch {
                    val sent = runCatching { api.postTelnyxRequestComment(requestId, PostTelnyxCommentRequest(text)) }
                        .getOrNull()?.takeIf { it.isSuccessful }?.body()
                    if (sent == null) {
                        Toast.makeText(context, "Could not send - please try again", Toast.LENGTH_SHORT).show()
                    } else {
                        // The box is cleared only after the server accepts the reply, so after a
                        // failure the text stays there for another try.
                        input.setText("")
                        render(sent.comments)
                    }
                }
            }
        }
        dialog.show()
        // A failed or empty load ends up with an empty list, so it shows "No messages yet." and no
        // error.
        scope.launch {
            val comments = runCatching { api.getTelnyxRequestComments(requestId) }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            render(comments?.comments.orEmpty())
        }
    }
}
