/*
 * Builds two AlertDialogs from inflated layouts, each with a transparent window background, its
 * own close button and a width capped to the app column. showCallMessages shows its dialog at once
 * with a spinner, then loads the call's phrases and adds one TextView per phrase, or a grey notice
 * when none arrive. showDetails makes no request and fills a single multi-line TextView from the
 * record before showing. Each call inflates a new view and dialog.
 */
package com.dravelix.app.ui.chat

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.network.InternalCallRecord
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch

/**
 * Connector-to-Connector calls (and self translation) from the call history: the translated text
 * of one call, and its details. Both reuse the PSTN call dialogs' layouts.
 */
object InternalCallHistoryDialog {

    /** The call's translated text, one line per phrase; the user's own phrases on the right. */
    fun showCallMessages(fragment: Fragment, callId: String, title: String, myUserId: String?) {
        val context = fragment.requireContext()
        // An explicit user id is used first, then the session's current user id; if both are null,
        // no phrase is marked as the user's own.
        val selfId = myUserId ?: SessionManager(context).currentUserId
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pstn_call_messages, null)
        view.findViewById<TextView>(R.id.pstnMessagesTitle).text = "Translated text — $title"
        val progress = view.findViewById<ProgressBar>(R.id.pstnMessagesProgress)
        val container = view.findViewById<LinearLayout>(R.id.pstnMessagesContainer)
        val dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.pstnMessagesCloseButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
        // Called after show(), once the window exists; -1 is the value of MATCH_PARENT, the same
        // width that showDetails passes.
        dialog.capWidthToAppColumn(context, -1)
        progress.isVisible = true

        // Bound to the fragment's view lifecycle, so the load is cancelled when the view is
        // destroyed; viewLifecycleOwner throws if the fragment has no view at this point.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // A thrown call, a non-2xx status, a missing body and a null list all become an empty
            // list, which shows the notice below.
            val messages = runCatching { RetrofitClient.create().getInternalCallMessages(callId) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()?.messages.orEmpty()
            if (!fragment.isAdded) return@launch
            progress.isVisible = false
            if (messages.isEmpty()) {
                container.addView(TextView(context).apply {
                    text = "No translated text recorded for this call"
                    setTextColor(Color.GRAY)
                    textSize = 13f
                })
                return@launch
            }
            for (message in messages) {
                val mine = message.speakerId != null && message.speakerId == selfId
                // A missing speaker name falls back to the dialog title, so that phrase is
                // labelled with the title followed by a colon.
                val label = (if (mine) "me" else message.speakerName ?: title) + ":"
                container.addView(TextView(context).apply {
                    text = SpannableStringBuilder(label).apply {
                        // Bold covers only the label and its colon, because the span ends at
                        // label.length before the space and the text are appended.
                        setSpan(StyleSpan(Typeface.BOLD), 0, label.length, 0)
                        append(' ').append(message.text)
                    }
                    textSize = 14f
                    setTextColor(if (mine) Color.parseColor("#1565C0") else Color.BLACK)
                    gravity = if (mine) Gravity.END else Gravity.START
                    setPadding(0, 3, 0, 3)
                })
            }
        }
    }

    /** One line per fact of the call: who, when, how long, translation and cost. */
    fun showDetails(fragment: Fragment, call: InternalCallRecord, name: String) {
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pstn_call_details, null)
        val container = view.findViewById<LinearLayout>(R.id.pstnDetailsContainer)

        // Converts seconds to MM:SS with no cap on minutes: 125 gives 02:05 and 3,725 gives 62:05.
        // Null stays null.
        fun time(seconds: Int?) = seconds?.let { "%02d:%02d".format(it / 60, it % 60) }
        // Converts cents to dollars with two decimals: 1,234 gives $12.34.
        fun money(cents: Int?) = cents?.let { "$%.2f".format(it / 100.0) }
        val source = call.translationSourceLanguage
        // A missing two-way time counts as 0, which blanks both two-way rows below.
        val twoWaySeconds = call.translationOutgoingSeconds ?: 0
        // Self calls relabel the name row and leave Direction empty, and a null isOutgoing reads
        // as an incoming call. Timestamps keep their first 19 characters with T replaced by a
        // space, which drops any fraction or zone.
        val rows = listOf(
            "Call ID" to call.callId,
            (if (call.callType == "self") "Self translation" else "With") to name,
            "Direction" to if (call.callType == "self") null else if (call.isOutgoing == true) "Outgoing call" else "Incoming call",
            "Status" to call.finalStatus,
            "Started" to call.startedAt?.take(19)?.replace('T', ' '),
            "Connected" to call.connectedAt?.take(19)?.replace('T', ' '),
            "Ended" to call.endedAt?.take(19)?.replace('T', ' '),
            "Duration" to time(call.durationSeconds),
            "Charged" to call.chargedCents?.let { "${money(it)} ${call.currency.orEmpty()}" },
            "Translation" to if (!source.isNullOrBlank()) "$source → ${call.translationTargetLanguage}" else "None",
            "Translation time" to time(call.translationSeconds),
            "Translation cost" to money(call.translationChargedCents),
            "Two-way translation time" to time(twoWaySeconds.takeIf { it > 0 }),
            "Two-way translation cost" to money(call.translationOutgoingChargedCents?.takeIf { twoWaySeconds > 0 }),
            "Has translated text" to if (call.hasTranslationText == true) "Yes" else "No",
        )
        container.addView(TextView(context).apply {
            // Null or blank values print as a dash, so every row always appears.
            text = rows.joinToString("\n") { (label, value) -> "$label: ${value?.ifBlank { null } ?: "—"}" }
            textSize = 13f
            setTextColor(Color.BLACK)
            setLineSpacing(0f, 1.4f)
        })

        val dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.pstnDetailsCloseButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
        capWidthToAppColumn(dialog, context, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
