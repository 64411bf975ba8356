/*
 * Shows one phone call record as a modal dialog of label/value rows. show inflates the dialog
 * layout, appends one row per field to its container through the local showRow helper, then wraps
 * the view in an AlertDialog, wires the close button to dismiss it and shows it. The width is
 * capped to the app column only after the dialog has been shown.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dravelix.app.R
import com.dravelix.app.network.PstnCallRecord
import com.dravelix.app.ui.common.capWidthToAppColumn

object PstnCallDetailsDialog {

    fun show(fragment: Fragment, call: PstnCallRecord) {
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pstn_call_details, null)
        val container = view.findViewById<LinearLayout>(R.id.pstnDetailsContainer)

        // Each call appends one row: a gray label that takes the leftover width through weight 1,
        // and a right-aligned black value. A null or blank value is shown as a dash. The 6dp
        // vertical padding is converted to pixels by density, so 6 becomes 12px at density 2.0.
        fun showRow(label: String, value: String?) {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, (6 * resources.displayMetrics.density).toInt(),
                           0, (6 * resources.displayMetrics.density).toInt())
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

        showRow("Call ID", call.id)
        showRow("Direction", if (call.direction == "incoming") "Incoming call" else "Outgoing call")
        showRow("From", call.fromNumber)
        showRow("To", call.toNumber)
        // For an ISO-style timestamp, taking 19 characters keeps the date and time to the second
        // and drops any fraction or offset, then the T becomes a space.
        showRow("Started", call.startedAt?.take(19)?.replace('T', ' '))
        showRow("Connected", call.connectedAt?.take(19)?.replace('T', ' '))
        showRow("Ended", call.endedAt?.take(19)?.replace('T', ' '))
        // Whole minutes and seconds: 125 gives "02:05". Minutes are not rolled into hours, so 3725
        // gives "62:05".
        showRow("Duration", call.durationSeconds?.let { "%02d:%02d".format(it / 60, it % 60) })
        // Cents to units: 250 becomes "2.50" followed by the currency code, with a leading "$" only
        // for US dollars or a missing currency.
        showRow("Charged", call.chargedCents?.let {
            val symbol = if (call.currency.isNullOrBlank() || call.currency.equals("USD", true)) "$" else ""
            "%s%.2f %s".format(symbol, it / 100.0, call.currency ?: "")
        })
        val sourceLang = call.translationSourceLanguage
        showRow("Translation",
            if (!sourceLang.isNullOrBlank()) "$sourceLang → ${call.translationTargetLanguage}" else "None")
        showRow("Translation time",
            call.translationSeconds?.let { "%02d:%02d".format(it / 60, it % 60) })
        // This cost is always formatted with a dollar sign and no currency code, unlike Charged.
        showRow("Translation cost",
            call.translationChargedCents?.let { "$%.2f".format(it / 100.0) })
        showRow("Audio translation used",
            if (call.translationAudioEnabled == true) "Yes" else "No")
        // Missing outgoing seconds count as zero, which shows "No" and leaves the two-way time and
        // cost rows as dashes.
        val twoWaySec = call.translationOutgoingSeconds ?: 0
        showRow("Two-way translation",
            if (twoWaySec > 0) "Yes" else "No")
        showRow("Two-way translation time",
            if (twoWaySec > 0) "%02d:%02d".format(twoWaySec / 60, twoWaySec % 60) else null)
        // Cents are shown only when two-way time is positive, even if a cost value is present.
        showRow("Two-way translation cost",
            call.translationOutgoingChargedCents?.takeIf { twoWaySec > 0 }?.let { "$%.2f".format(it / 100.0) })
        showRow("Has translated text",
            if (call.hasTranslationText == true) "Yes" else "No")

        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .create()
        // Removes the window's default background so only the inflated view draws.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.pstnDetailsCloseButton).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
        // Cap dialog width to app column width.
        capWidthToAppColumn(dialog, context, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
