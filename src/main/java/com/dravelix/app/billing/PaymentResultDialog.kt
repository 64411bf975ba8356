/*
 * Shows a result dialog after returning from checkout or the subscription portal. Unless the
 * status is "success" with a non-blank session id, it shows fixed text and stops. Otherwise it
 * shows the dialog at once, then in the activity's lifecycle scope fetches the checkout summary,
 * refreshes PlanGate and rewrites the message if the dialog is still open.
 */
package com.dravelix.app.billing

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.common.BalanceFormat
import com.dravelix.app.ui.common.UiClick
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch

object PaymentResultDialog {

    fun show(activity: AppCompatActivity, status: String?, sessionId: String?) {
        // Nothing is shown once the activity is finishing.
        if (activity.isFinishing) return

        val body = LayoutInflater.from(activity).inflate(R.layout.dialog_payment_result, null)
        val title = body.findViewById<TextView>(R.id.paymentResultTitle)
        val message = body.findViewById<TextView>(R.id.paymentResultMessage)
        val detail = body.findViewById<TextView>(R.id.paymentResultDetail)

        val dialog = AlertDialog.Builder(activity)
            .setView(body)
            .create()
        // Clears the window background so only the inflated layout's own background shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        body.findViewById<View>(R.id.paymentResultOk).setOnClickListener {
            UiClick.play(activity)
            dialog.dismiss()
        }

        // Any status other than "success", or "success" with a blank session id, lands here; only
        // "portal" gets the settings wording, while null and every other value get the not-charged
        // wording.
        if (status != "success" || sessionId.isNullOrBlank()) {
            title.text = when (status) {
                "portal" -> "Done"
                else -> "Payment not completed"
            }
            message.text = when (status) {
                "portal" -> "Your subscription settings have been saved."
                else -> "Nothing was charged. You can try again at any time."
            }
            dialog.show()
            dialog.capWidthToAppColumn(activity)
            return
        }

        dialog.show()
        dialog.capWidthToAppColumn(activity)

        activity.lifecycleScope.launch {
            val summary = runCatching {
                RetrofitClient.create().getStripeCheckoutSummary(sessionId)
            }.getOrNull()?.takeIf { it.isSuccessful }?.body()

            // Runs even when the summary fetch failed, so the cached plan is updated before the
            // message is chosen.
            PlanGate.refresh()
            // The user may have dismissed the dialog while the requests ran; then the views are
            // left untouched.
            if (!dialog.isShowing) return@launch

            // A thrown or unsuccessful summary request still ends with a generic received message.
            if (summary == null) {
                message.text = "Your payment has been received."
                return@launch
            }
            if (!summary.paid) {
                message.text =
                    "Stripe is still confirming your payment. It will appear in the app as soon as it is confirmed."
                return@launch
            }

            val amount = summary.amountCents?.let { BalanceFormat.format(it, summary.currency) }
            message.text = if (summary.purpose == "subscription") {
                val plan = PlanGate.planName(summary.plan)
                // Without an amount the paid line is dropped entirely.
                val amountLine = amount?.let { "\n$it paid." } ?: ""
                "Your $plan subscription is active.$amountLine"
            } else {
                "${amount ?: "The amount"} has been added to your balance."
            }
            summary.email?.let {
                detail.text = "The payment confirmation is sent to $it."
                detail.visibility = View.VISIBLE
            }
        }
    }
}
