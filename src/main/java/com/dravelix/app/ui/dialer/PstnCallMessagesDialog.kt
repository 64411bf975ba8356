package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.PstnCallRecord
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.common.capWidthToAppColumn
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Log of translated text for a PSTN call: a vertical dialog of chat bubbles opening with
 * the call time, each speech turn by one side as a bubble on that side, and the turn's
 * translation on the line under the original.
 *
 * Server text arrives pre-rendered, a turn is
 *   `Label: text`            -- speech opening a new bubble
 *   `- text`                 -- continuation of the same turn
 * with the turn's translation on the next non-blank line, and a `[time] ...` line
 * carrying the call date.
 */
object PstnCallMessagesDialog {

    // Speaker label = a phone number or one of the fixed names ("Abonent", "Other party", "me").
    private val speakerLabel = Regex("^([+*#]?[0-9][0-9 ()*#+-]{1,24}|Abonent|Other party|Me|me):\\s?(.*)$")

    /**
     * ME and ABONENT are speaker sides. HEADER is the time line and PLAIN is any line without a
     * recognised label; neither takes a translation.
     */
    private enum class Side { ME, ABONENT, HEADER, PLAIN }
    /**
     * opens marks the first line of a turn. Only such entries get a bold label and may be preceded
     * by a turn gap.
     */
    private data class Entry(val side: Side, val opens: Boolean, val text: String, val translation: String?)

    fun show(fragment: Fragment, call: PstnCallRecord) {
        val context = fragment.requireContext()
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_pstn_call_messages, null)
        dialogView.findViewById<TextView>(R.id.pstnMessagesTitle).text =
            "Translated text — " + (call.toNumber ?: "")
        val progress = dialogView.findViewById<ProgressBar>(R.id.pstnMessagesProgress)
        val container = dialogView.findViewById<LinearLayout>(R.id.pstnMessagesContainer)
        val dialog = AlertDialog.Builder(context).setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<View>(R.id.pstnMessagesCloseButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
        // Limit the dialog's width to the app column instead of spanning the whole screen.
        dialog.capWidthToAppColumn(context, -1)
        progress.isVisible = true

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val messages = runCatching {
                RetrofitClient.create().getPstnTranslationMessages(call.id)
            }.onFailure {
                // The view went away while the request ran: close the dialog and end here.
                if (it is CancellationException) {
                    dialog.dismiss()
                    throw it
                }
            }.getOrNull()
            // The coroutine resumes after the request, so if the fragment was detached meanwhile,
            // nothing is added to the views.
            if (!fragment.isAdded) return@launch
            progress.isVisible = false
            // A thrown request shows a load error; a non-2xx response and an empty list end in the
            // "no translated text" message.
            val texts = messages?.takeIf { it.isSuccessful }?.body()?.messages.orEmpty()
            if (texts.isEmpty()) {
                container.addView(TextView(context).apply {
                    text = if (messages == null) "Could not load translated text" else "No translated text recorded for this call"
                    setTextColor(Color.GRAY)
                    textSize = 13f
                })
            } else {
                // The abonent is the far end of the call: the caller on incoming calls, the callee
                // otherwise.
                val abonentNumber = (if (call.direction == "incoming") call.fromNumber else call.toNumber).orEmpty()
                showMessages(context, container, texts.map { it.text }, abonentNumber)
            }
        }
    }

    private fun parse(blocks: List<String>): List<Entry> {
        // Blocks are flattened into one line stream, so a turn's translation may come from the
        // following block.
        val lines = blocks.flatMap { it.split("\n") }
        val out = mutableListOf<Entry>()
        // Side carries over between lines so "- " continuations keep the last speaker. A
        // continuation before any label counts as the abonent.
        var side = Side.ABONENT
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trimEnd()
            i++
            if (line.isBlank()) continue
            if (line.startsWith("[time] ")) {
                out += Entry(Side.HEADER, false, line.removePrefix("[time] "), null)
                continue
            }
            val opens: Boolean
            val content: String
            if (line.startsWith("- ")) {
                opens = false
                content = line.removePrefix("- ")
            } else {
                val m = speakerLabel.find(line)
                if (m == null) {
                    out += Entry(Side.PLAIN, false, line, null)
                    continue
                }
                // Only "me" or "Me" maps to ME. Phone numbers, "Abonent" and "Other party" all map
                // to ABONENT.
                side = if (m.groupValues[1].equals("me", ignoreCase = true)) Side.ME else Side.ABONENT
                opens = true
                content = m.groupValues[2]
            }
            // Blank lines may separate a turn from its translation.
            while (i < lines.size && lines[i].isBlank()) i++
            val translation = if (i < lines.size) { val t = lines[i].trimEnd(); i++; t } else null
            out += Entry(side, opens, content, translation)
        }
        return out
    }

    // "yyyy-MM-dd HH:mm UTC" -> "dd.MM.yyyy  HH:mm" in the device's local time; unparsable stamps stay as they are.
    private fun localTime(stamp: String): String = runCatching {
        // A new formatter is built per call, since SimpleDateFormat keeps mutable parse state.
        val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(stamp)!!
        SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.getDefault()).format(parsed)
    }.getOrDefault(stamp)

    // Builds the chat log into [container].
    internal fun showMessages(
        context: Context,
        container: LinearLayout,
        blocks: List<String>,
        abonentNumber: String,
    ) {
        // At density 2.0 this is 39 px.
        val gap = (19.6f * context.resources.displayMetrics.density).toInt() // ~0.3 cm turn gap
        val blue = Color.parseColor("#1565C0")
        var lastSide: Side? = null

        fun row(side: Side, bubble: TextView) {
            // Each bubble spans ~82% of the width and hugs its side; shorter lines stay
            // left/right aligned inside it (gravity/textAlignment set by the caller).
            val line = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // Weights 82 + 18 = 100, so the bubble takes 82% of the row and the spacer takes
                // the rest.
                weightSum = 100f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            bubble.layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 82f
            )
            val spacer = View(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, 1, 18f)
            }
            // Putting the spacer first pushes my bubbles to the right edge, while the abonent's
            // stay on the left.
            if (side == Side.ME) {
                line.addView(spacer); line.addView(bubble)
            } else {
                line.addView(bubble); line.addView(spacer)
            }
            container.addView(line)
        }

        for (entry in parse(blocks)) {
            when (entry.side) {
                // Headers leave lastSide unchanged, so a time line between two turns still keeps
                // the gap before the next one.
                Side.HEADER -> container.addView(TextView(context).apply {
                    text = localTime(entry.text)
                    textSize = 12f
                    gravity = Gravity.CENTER_HORIZONTAL
                    setTextColor(Color.GRAY)
                    setPadding(0, 4, 0, 8)
                })
                Side.PLAIN -> {
                    container.addView(TextView(context).apply {
                        text = entry.text
                        textSize = 14f
                        setTextColor(Color.BLACK)
                        setPadding(0, 6, 0, 6)
                    })
                    // After a plain line, the next turn starts without a gap.
                    lastSide = Side.PLAIN
                }
                Side.ME, Side.ABONENT -> {
                    val isMe = entry.side == Side.ME
                    // Visual gap between consecutive speech turns.
                    if (entry.opens && (lastSide == Side.ME || lastSide == Side.ABONENT)) {
                        container.addView(View(context).apply {
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, gap
                            )
                        })
                    }
                    // The printed label is normalised: the server's own label text is dropped, and
                    // ABONENT turns show the abonent's number when it is known.
                    val label = when {
                        !entry.opens -> "-"
                        isMe -> "me:"
                        abonentNumber.isNotBlank() -> "$abonentNumber:"
                        else -> "Abonent:"
                    }
                    val msg = SpannableStringBuilder(label)
                    if (entry.opens) {
                        // Bold exactly the label token.
                        msg.setSpan(StyleSpan(Typeface.BOLD), 0, label.length, 0)
                    }
                    // Continuations render as "- text", with nothing in bold.
                    msg.append(' ').append(entry.text)
                    entry.translation?.takeIf { it.isNotBlank() }?.let {
                        // The translation goes on its own line under the original.
                        msg.append('\n').append(it)
                    }
                    row(entry.side, TextView(context).apply {
                        text = msg
                        textSize = 14f
                        setTextColor(if (isMe) blue else Color.BLACK)
                        setPadding(0, 3, 0, 3)
                        gravity = if (isMe) Gravity.END else Gravity.START
                        textAlignment = if (isMe) {
                            View.TEXT_ALIGNMENT_VIEW_END
                        } else {
                            View.TEXT_ALIGNMENT_VIEW_START
                        }
                    })
                    lastSide = entry.side
                }
            }
        }
    }

}
