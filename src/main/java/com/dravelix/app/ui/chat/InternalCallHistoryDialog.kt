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
        val selfId = myUserId ?: SessionManager(context).currentUserId
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pstn_call_messages, null)
        view.findViewById<TextView>(R.id.pstnMessagesTitle).text = "Translated text — $title"
        val progress = view.findViewById<ProgressBar>(R.id.pstnMessagesProgress)
        val container = view.findViewById<LinearLayout>(R.id.pstnMessagesContainer)
        val dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.pstnMessagesCloseButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
        dialog.capWidthToAppColumn(context, -1)
        progress.isVisible = true

        fragment.viewLifecycleOwner.lifecycleScope.launch {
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
                val label = (if (mine) "me" else message.speakerName ?: title) + ":"
                container.addView(TextView(context).apply {
                    text = SpannableStringBuilder(label).apply {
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

    /** One row per fact of the call: who, when, how long, translation and cost. */
    fun showDetails(fragment: Fragment, call: InternalCallRecord, name: String) {
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pstn_call_details, null)
        val container = view.findViewById<LinearLayout>(R.id.pstnDetailsContainer)

        fun showRow(label: String, value: String?) {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                val pad = (6 * resources.displayMetrics.density).toInt()
                setPadding(0, pad, 0, pad)
            }
            row.addView(TextView(context).apply {
                text = label
                textSize = 13f
                setTextColor(Color.GRAY)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(TextView(context).apply {
                text = value?.ifBlank { "—" } ?: "—"
                textSize = 13f
                setTextColor(Color.BLACK)
                gravity = Gravity.END
            })
            container.addView(row)
        }

        fun time(seconds: Int?) = seconds?.let { "%02d:%02d".format(it / 60, it % 60) }
        fun money(cents: Int?) = cents?.let { "$%.2f".format(it / 100.0) }

        showRow("Call ID", call.callId)
        showRow(if (call.callType == "self") "Self translation" else "With", name)
        showRow("Direction", if (call.callType == "self") null else if (call.isOutgoing == true) "Outgoing call" else "Incoming call")
        showRow("Status", call.finalStatus)
        showRow("Started", call.startedAt?.take(19)?.replace('T', ' '))
        showRow("Connected", call.connectedAt?.take(19)?.replace('T', ' '))
        showRow("Ended", call.endedAt?.take(19)?.replace('T', ' '))
        showRow("Duration", time(call.durationSeconds))
        showRow("Charged", call.chargedCents?.let { "${money(it)} ${call.currency.orEmpty()}" })
        val source = call.translationSourceLanguage
        showRow("Translation", if (!source.isNullOrBlank()) "$source → ${call.translationTargetLanguage}" else "None")
        showRow("Translation time", time(call.translationSeconds))
        showRow("Translation cost", money(call.translationChargedCents))
        val twoWaySeconds = call.translationOutgoingSeconds ?: 0
        showRow("Two-way translation time", if (twoWaySeconds > 0) time(twoWaySeconds) else null)
        showRow("Two-way translation cost", call.translationOutgoingChargedCents?.takeIf { twoWaySeconds > 0 }?.let { money(it) })
        showRow("Has translated text", if (call.hasTranslationText == true) "Yes" else "No")

        val dialog = AlertDialog.Builder(context).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.pstnDetailsCloseButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
        capWidthToAppColumn(dialog, context, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
