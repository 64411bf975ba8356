/*
 * Builds and shows a modal dialog listing the user's phone-network calls and in-app calls in one
 * column, newest first. show inflates the layout, wires the close and self-translation buttons,
 * then launches two coroutines on the fragment's view lifecycle. One fills in the account balance
 * and a top-up button. The other fetches both record lists, merges them by start time and passes
 * each record to addRow or addInternalRow. Those builders create every row view in code and share
 * formatDuration, formatWhen and international for text; both coroutines check fragment.isAdded
 * before touching views because the requests may finish after the fragment is gone.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.dravelix.app.R
import com.dravelix.app.network.InternalCallRecord
import com.dravelix.app.network.PstnCallRecord
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.chat.ChatFragment
import com.dravelix.app.ui.chat.InternalCallHistoryDialog
import com.dravelix.app.ui.chat.SelfTranslationDialog
import com.dravelix.app.ui.common.BalanceFormat
import com.dravelix.app.ui.common.TopUpBalanceDialog
import com.dravelix.app.ui.common.capWidthToAppColumn

import kotlinx.coroutines.launch

/**
 * Combined PSTN + Connector-to-Connector call history (including self-translation),
 * newest first. Each row shows:
 *
 *   direction icon (left arrow = outgoing, right arrow = incoming, filled dot =
 *   self-translation), peer/destination number (+country code), time, duration and
 *   credit used, plus translation usage lines when present.
 *
 * When translated text is available, a green ✓ button opens it; tapping the row
 * opens the call details.
 */
object PstnCallHistoryDialog {

    /**
     * Must be called while the fragment is attached and has a view: requireContext throws
     * otherwise, and so does reading viewLifecycleOwner, which both coroutines below are tied to
     * so they are cancelled when the view is destroyed.
     */
    fun show(fragment: Fragment) {
        val ctx = fragment.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_pstn_call_history, null)

        val progress = view.findViewById<ProgressBar>(R.id.pstnHistoryProgress)
        val empty = view.findViewById<TextView>(R.id.pstnHistoryEmptyText)
        val scroll = view.findViewById<View>(R.id.pstnHistoryScroll)
        val container = view.findViewById<LinearLayout>(R.id.pstnHistoryContainer)

        // The dialog is created before the listeners are set so the close and self buttons can
        // capture it; the transparent window background leaves only the inflated layout's own
        // background visible.
        val dialog = AlertDialog.Builder(ctx).setView(view).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.pstnHistoryCloseButton).setOnClickListener { dialog.dismiss() }

        val balanceText = view.findViewById<TextView>(R.id.pstnHistoryBalanceText)
        val topUp = view.findViewById<Button>(R.id.pstnHistoryTopUpButton)

        // This dialog is dismissed first, then the self-translation dialog opens. Its callback
        // decides how the microphone check runs: DialerFragment and ChatFragment pass onGranted to
        // their own ensureMicrophonePermission, and any other fragment calls onGranted directly
        // with no check.
        view.findViewById<View>(R.id.pstnHistorySelfButton).setOnClickListener {
            dialog.dismiss()
            SelfTranslationDialog.show(fragment, null) { onGranted ->
                when (fragment) {
                    is DialerFragment -> fragment.ensureMicrophonePermission(onGranted)
                    is ChatFragment -> fragment.ensureMicrophonePermission(onGranted)
                    else -> onGranted()
                }
            }
        }

        // Account balance, plus a Top up button when it is below 200 cents.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Any thrown exception or non-successful response collapses to null, in which case the
            // balance text and top-up button keep whatever the layout gave them.
            val resp = runCatching { RetrofitClient.create().getProfile() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()
            if (resp == null || !fragment.isAdded) return@launch
            balanceText.text = "Balance: ${BalanceFormat.format(resp.balanceCents, resp.balanceCurrency)}"
            // Strictly below 200: a balance of 199 shows the button, while 200 or more leaves its
            // visibility untouched rather than hiding it.
            if (resp.balanceCents < 200) {
                topUp.visibility = View.VISIBLE
                topUp.setOnClickListener {
                    TopUpBalanceDialog.show(ctx, resp.balanceCents, resp.balanceCurrency)
                }
            }
        }

        // Shown before the history requests start so the spinner made visible next appears while
        // they run.
        dialog.show()
        capWidthToAppColumn(dialog, ctx, -1)
        progress.visibility = View.VISIBLE

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // The two requests run one after the other, not in parallel, and each is wrapped
            // separately so an exception in one does not discard the other's result.
            val api = RetrofitClient.create()
            val pstnResp = runCatching { api.getPstnCallRecords() }.getOrNull()
            val internalResp = runCatching { api.getInternalCallRecords(null, "1") }.getOrNull()
            // If the fragment was removed while waiting, no view is touched and nothing is added.
            if (!fragment.isAdded) return@launch
            progress.visibility = View.GONE

            // The error text appears only when neither request succeeded. If one succeeds, its
            // list is shown alone and the other failure is silent; for example a failed PSTN
            // request plus two internal records gives two internal rows.
            if (pstnResp?.isSuccessful != true && internalResp?.isSuccessful != true) {
                empty.text = "Could not load call history"
                empty.visibility = View.VISIBLE
                scroll.visibility = View.GONE
                return@launch
            }

            val pstn = pstnResp?.takeIf { it.isSuccessful }?.body()?.calls ?: emptyList()
            val internal = internalResp?.takeIf { it.isSuccessful }?.body()?.calls ?: emptyList()

            // Both lists loaded but hold nothing, so the empty view shows with the text the layout
            // gives it, not the error text.
            if (pstn.isEmpty() && internal.isEmpty()) {
                empty.visibility = View.VISIBLE
                scroll.visibility = View.GONE
                return@launch
            }

            // Merge both lists, newest first, and render in one pass.
            val merged = pstn.map { Triple(it.startedAt ?: "", it, null as InternalCallRecord?) } +
                internal.map { Triple(it.startedAt ?: "", null, it) }
            // Sorting compares the startedAt strings as text, so rows follow time order only as
            // far as both sources use the same fixed-width format; a missing timestamp becomes ""
            // and sorts last. The sort is stable, so records with equal keys keep PSTN before
            // internal.
            for ((_, p, c) in merged.sortedByDescending { it.first }) {
                when {
                    // Every Triple carries exactly one non-null record, so exactly one builder
                    // runs per entry.
                    p != null -> addRow(ctx, container, fragment, p)
                    c != null -> addInternalRow(ctx, container, fragment, c)
                }
            }
        }
    }

    /**
     * Null counts as zero, giving "00:00". Minutes are not wrapped into hours: 3725 seconds gives
     * 62:05.
     */
    private fun formatDuration(seconds: Int?): String {
        val s = seconds ?: 0
        return "%02d:%02d".format(s / 60, s % 60)
    }

    /**
     * Keeps the first 16 characters after replacing T with a space, so a value shaped like
     * YYYY-MM-DDTHH:MM:SSZ becomes YYYY-MM-DD HH:MM; no time zone conversion happens, and null or
     * blank gives "".
     */
    private fun formatWhen(iso: String?): String = iso?.takeIf { it.isNotBlank() }
        ?.replace('T', ' ')?.take(16) ?: ""

    /** Prefixes "+" unless the number already starts with "+" or "*". */
    private fun international(raw: String?): String? {
        // The input is trimmed first; null, empty or all-space input yields null so callers can
        // choose their own fallback. For example " 123 " becomes "+123", and "+123" stays
        // unchanged.
        val n = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return if (n.startsWith("+") || n.startsWith("*")) n else "+$n"
    }

    /**
     * Builds one phone-network row and appends it to container: a top line with icon, numbers and
     * optional check button, a time line, then up to two translation lines. The whole row opens
     * the call details.
     */
    private fun addRow(
        ctx: Context,
        container: LinearLayout,
        fragment: Fragment,
        call: PstnCallRecord,
    ) {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.neu_list_row_convex)
            // Converts 12 dp to pixels; at density 2.0 this is 24 px, and toInt truncates any
            // fraction.
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8 * resources.displayMetrics.density).toInt() }
        }

        // Top: direction icon, peer number and the other number.
        val fromToRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        // Only the exact string "incoming" gets green; any other value, including null, gets blue
        // and is drawn as outgoing, the same rule as incoming below.
        fun colorForDirection(direction: String?): Int {
            val incoming = direction == "incoming"
            val colorHex = if (incoming) "#2E7D32" else "#1E9BF0"
            return android.graphics.Color.parseColor(colorHex)
        }

        val displayDensity = ctx.resources.displayMetrics.density
        val incoming = call.direction == "incoming"
        val directionColor = colorForDirection(call.direction)

        val icon = ImageView(ctx).apply {
            setImageResource(if (incoming) R.drawable.ic_call_arrow_right else R.drawable.ic_call_arrow_left)
            imageTintList = ColorStateList.valueOf(directionColor)
            scaleType = ImageView.ScaleType.FIT_CENTER
            val ip = (5 * displayDensity).toInt()
            setPadding(ip, ip, ip, ip)
            // A white circle outlined in the direction color sits behind the tinted arrow.
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(android.graphics.Color.WHITE)
                setStroke((2 * displayDensity).toInt(), directionColor)
            }
            val size = (30 * displayDensity).toInt()
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = (10 * displayDensity).toInt()
            }
            contentDescription = if (incoming) "Incoming call" else "Outgoing call"
        }
        fromToRow.addView(icon)

        // Peer number: the caller for incoming calls, the callee otherwise.
        val localRaw = if (incoming) call.fromNumber else call.toNumber
        // When the number is missing or blank, the bold text falls back to "Unknown number".
        val peer = international(localRaw)

        fromToRow.addView(TextView(ctx).apply {
            text = peer ?: "Unknown number"
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(android.graphics.Color.BLACK)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        })

        // The opposite side of the call from the bold number; width 0 with weight 1 makes this
        // text take all remaining width, pushing the check button to the far end, and END gravity
        // right-aligns the number within it.
        val peerRemote = if (incoming) call.toNumber else call.fromNumber
        fromToRow.addView(TextView(ctx).apply {
            text = international(peerRemote).orEmpty()
            textSize = 13f
            setTextColor(android.graphics.Color.GRAY)
            maxLines = 1
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding((8 * displayDensity).toInt(), 0, (6 * displayDensity).toInt(), 0)
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        })

        // Button to the translated text, only when the call has some.
        if (call.hasTranslationText == true) {
            fromToRow.addView(Button(ctx).apply {
                text = "✓"
                isAllCaps = false
                textSize = 14f
                setTextColor(android.graphics.Color.parseColor("#1B5E20"))
                setBackgroundResource(R.drawable.circle_button_light_green)
                // Clearing the tint and state list animator keeps the drawable's own colors and
                // drops the default button's press elevation effect.
                backgroundTintList = null
                stateListAnimator = null
                val size = (32 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(size, size)
                setPadding(0, 0, 0, 0)
                contentDescription = "View translated text"
                setOnClickListener { com.dravelix.app.ui.dialer.PstnCallMessagesDialog.show(fragment, call) }
            })
        }
        row.addView(fromToRow)

        // Second line: time, duration and credit used by this PSTN call itself.
        row.addView(TextView(ctx).apply {
            // The charge is cents divided by 100 with two decimals, always prefixed by a dollar
            // sign and followed by the currency code; for example 125 cents with currency USD
            // gives " · $1.25 USD". A null charge omits the segment, while 0 shows $0.00.
            text =
                "${formatWhen(call.startedAt)} · ${formatDuration(call.durationSeconds)}" +
                    (call.chargedCents?.let { " · $${"%.2f".format(it / 100.0)} ${call.currency.orEmpty()}" } ?: "")
            textSize = 12f
            setTextColor(android.graphics.Color.GRAY)
        })

        // Third line: translation usage/credit (only when source and target languages are set).
        if (!call.translationSourceLanguage.isNullOrBlank() && !call.translationTargetLanguage.isNullOrBlank()) {
            // Credit is omitted when null or zero. For example 90 seconds at 45 cents between
            // languages A and B gives "A → B · translated 01:30 · $0.45", with " · audio" appended
            // only when audio is explicitly true.
            row.addView(TextView(ctx).apply {
                val seconds = formatDuration(call.translationSeconds)
                val credit = call.translationChargedCents
                    ?.takeIf { it > 0 }
                    ?.let { " · $${"%.2f".format(it / 100.0)}" }
                    .orEmpty()
                text =
                    "${call.translationSourceLanguage} → ${call.translationTargetLanguage} · " +
                        "translated $seconds$credit" +
                        if (call.translationAudioEnabled == true) " · audio" else ""
                textSize = 11f
                setTextColor(android.graphics.Color.parseColor("#4CAF50"))
            })
        }
        // This line depends only on outgoing seconds being positive, independent of the language
        // check above, so a row can show it without the language line.
        if ((call.translationOutgoingSeconds ?: 0) > 0) {
            row.addView(TextView(ctx).apply {
                val seconds = formatDuration(call.translationOutgoingSeconds)
                val credit = call.translationOutgoingChargedCents
                    ?.takeIf { it > 0 }
                    ?.let { " · $${"%.2f".format(it / 100.0)}" }
                    .orEmpty()
                text = "Two-way translation · $seconds$credit"
                textSize = 11f
                setTextColor(android.graphics.Color.parseColor("#1565C0"))
            })
        }

        row.isClickable = true
        // The check button handles its own clicks, so tapping it opens the translated text instead
        // of the details.
        row.setOnClickListener { PstnCallDetailsDialog.show(fragment, call) }
        container.addView(row)
    }

    /**
     * Builds one in-app call row; a record whose callType is exactly "self" is drawn as a
     * self-translation, with a dot icon instead of an arrow.
     */
    private fun addInternalRow(
        ctx: Context,
        container: LinearLayout,
        fragment: Fragment,
        call: com.dravelix.app.network.InternalCallRecord,
    ) {
        val displayDensity = ctx.resources.displayMetrics.density
        val isSelf = call.callType == "self"
        val isOutgoing = call.isOutgoing == true
        // Self rows use dark blue, otherwise outgoing uses light blue and everything else green; a
        // null isOutgoing counts as incoming.
        val colorHex = if (isSelf) "#1565C0" else if (isOutgoing) "#1E9BF0" else "#2E7D32"
        val directionColor = android.graphics.Color.parseColor(colorHex)
        // A blank peer name becomes null so the fallbacks apply: "Connector call" as the title and
        // "Self translation" as the name passed to the message and detail dialogs.
        val otherName = call.peerName?.takeIf { it.isNotBlank() }
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.neu_list_row_convex)
            val pad = (12 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8 * resources.displayMetrics.density).toInt() }
        }

        val topRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        val iconSize = (30 * displayDensity).toInt()
        // Unlike the arrows, the self icon is a filled circle in the row color with a white dot.
        if (isSelf) {
            topRow.addView(TextView(ctx).apply {
                text = "•"
                gravity = android.view.Gravity.CENTER
                textSize = 18f
                setTextColor(android.graphics.Color.WHITE)
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(directionColor)
                }
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    marginEnd = (10 * displayDensity).toInt()
                }
                contentDescription = "Self translation"
            })
        } else {
            val icon = ImageView(ctx).apply {
                setImageResource(if (isOutgoing) R.drawable.ic_call_arrow_left else R.drawable.ic_call_arrow_right)
                imageTintList = ColorStateList.valueOf(directionColor)
                scaleType = ImageView.ScaleType.FIT_CENTER
                val ip = (5 * displayDensity).toInt()
                setPadding(ip, ip, ip, ip)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(android.graphics.Color.WHITE)
                    setStroke((2 * displayDensity).toInt(), directionColor)
                }
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    marginEnd = (10 * displayDensity).toInt()
                }
                contentDescription = if (isOutgoing) "Outgoing call" else "Incoming call"
            }
            topRow.addView(icon)
        }

        topRow.addView(TextView(ctx).apply {
            // For self rows the title is fixed and the peer name, if any, moves to the gray text
            // on the right; for other calls the name is the title and the right text is fixed.
            text = if (isSelf) "Self translation" else {
                otherName ?: "Connector call"
            }
            textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(android.graphics.Color.BLACK)
        })
        topRow.addView(TextView(ctx).apply {
            text = if (isSelf) otherName.orEmpty() else "Connector"
            textSize = 13f
            setTextColor(android.graphics.Color.GRAY)
            maxLines = 1
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding((8 * displayDensity).toInt(), 0, (6 * displayDensity).toInt(), 0)
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        })

        // Button to the translated messages, only when the call has translated text.
        if (call.hasTranslationText == true) {
            topRow.addView(Button(ctx).apply {
                text = "✓"
                isAllCaps = false
                textSize = 14f
                setTextColor(android.graphics.Color.parseColor("#1B5E20"))
                setBackgroundResource(R.drawable.circle_button_light_green)
                backgroundTintList = null
                stateListAnimator = null
                val size = (32 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(size, size)
                setPadding(0, 0, 0, 0)
                contentDescription = "View translated text"
                // Opens the call's messages by callId with the same display name the row uses.
                setOnClickListener { InternalCallHistoryDialog.showCallMessages(fragment, call.callId, otherName ?: "Self translation", null) }
            })
        }
        row.addView(topRow)

        val duration = formatDuration(call.durationSeconds)
        // A missing charge defaults to 0, so unlike the PSTN row this time line always shows an
        // amount, $0.00 when none is recorded.
        val charged = call.translationChargedCents ?: 0
        row.addView(TextView(ctx).apply {
            text = "${formatWhen(call.startedAt)} · $duration · $${"%.2f".format(charged / 100.0)}"
            textSize = 12f
            setTextColor(android.graphics.Color.GRAY)
        })
        val translationSeconds = call.translationSeconds
        // The translation line needs positive translation seconds; the language pair is added only
        // when both languages are non-blank.
        if ((translationSeconds ?: 0) > 0) {
            row.addView(TextView(ctx).apply {
                val seconds = formatDuration(call.translationSeconds)
                val languages = if (!call.translationSourceLanguage.isNullOrBlank() &&
                    !call.translationTargetLanguage.isNullOrBlank()
                ) {
                    " · ${call.translationSourceLanguage} → ${call.translationTargetLanguage}"
                } else {
                    ""
                }
                // The charge is repeated here only when positive and no outgoing charge exists.
                // For example 30 cents with outgoing 0 shows " · $0.30"; 30 cents with outgoing 10
                // shows no cost here, and the two-way line shows $0.10.
                val appCharge = charged.takeIf { charged > 0 && (call.translationOutgoingChargedCents ?: 0) == 0 }
                val cost = appCharge?.let { " · $${"%.2f".format(it / 100.0)}" }.orEmpty()
                text = "Translation$languages · translated $seconds$cost"
                textSize = 11f
                setTextColor(android.graphics.Color.parseColor("#4CAF50"))
            })
        }
        if ((call.translationOutgoingSeconds ?: 0) > 0) {
            row.addView(TextView(ctx).apply {
                val seconds = formatDuration(call.translationOutgoingSeconds)
                val credit = call.translationOutgoingChargedCents
                    ?.takeIf { it > 0 }
                    ?.let { " · $${"%.2f".format(it / 100.0)}" }
                    .orEmpty()
                text = "Two-way translation · $seconds$credit"
                textSize = 11f
                setTextColor(android.graphics.Color.parseColor("#1565C0"))
            })
        }

        row.isClickable = true
        // Opens the call details, passing the same fallback name as the check button.
        row.setOnClickListener {
            com.dravelix.app.ui.chat.InternalCallHistoryDialog.showDetails(
                fragment,
                call,
                otherName ?: "Self translation"
            )
        }
        container.addView(row)
    }
}
