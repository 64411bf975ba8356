/*
 * Shows a dialog for adding money to the balance, checks the entered amount locally, and on
 * confirm dismisses itself and asks the server for a checkout page. show fills in the formatted
 * balance, swaps in the optional reason, and wires the close and confirm buttons. startPayment
 * runs in the lifecycle scope of the context, which it casts to LifecycleOwner. It converts
 * dollars to cents and opens the returned URL through PremiumUpgradeDialog, or shows a toast.
 */
package com.dravelix.app.ui.common

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.dravelix.app.R
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.StripeTopUpRequest

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * Top-up dialog — current balance, an amount field with a $3 minimum and a
 * confirm button. An optional [reason] is shown above the amount prompt.
 */
object TopUpBalanceDialog {

    /**
     * The parsed amount is compared against this value in dollars, before it is converted to
     * cents.
     */
    const val MIN_TOP_UP_DOLLARS = 3.0

    fun show(context: Context, balanceCents: Long, balanceCurrency: String?, reason: String? = null) {
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_top_up_balance, null)
        val balanceText = layout.findViewById<TextView>(R.id.topUpBalanceText)
        balanceText.text = "Your balance: " + BalanceFormat.format(balanceCents, balanceCurrency)
        // When reason is null or blank, the layout's own hint text is left unchanged.
        if (!reason.isNullOrBlank()) {
            layout.findViewById<TextView>(R.id.topUpHintText).text =
                "$reason\nEnter the amount to add to your balance (minimum \$3)."
        }
        val amountInput = layout.findViewById<EditText>(R.id.topUpAmountInput)
        val errorText = layout.findViewById<TextView>(R.id.topUpErrorText)

        val dialog = AlertDialog.Builder(context)
            .setView(layout)
            .create()
        // A transparent window background lets the inflated layout's own background define the
        // dialog's shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        layout.findViewById<View>(R.id.topUpCloseButton).setOnClickListener { dialog.dismiss() }
        layout.findViewById<View>(R.id.topUpConfirmButton).setOnClickListener {
            // Commas are turned into dots so that "3,5" parses as 3.5. Text that is not a number
            // parses to null and gets the same minimum error.
            val amountDollars = amountInput.text.toString().replace(',', '.').toDoubleOrNull()
            if (amountDollars == null || amountDollars < MIN_TOP_UP_DOLLARS) {
                errorText.text = "The minimum top-up is \$3."
                errorText.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // Hides any error left from an earlier attempt before the dialog closes.
            errorText.visibility = View.GONE
            dialog.dismiss()
            startPayment(context, amountDollars)
        }

        dialog.show()
        dialog.capWidthToAppColumn(context)
    }

    /** Opens the server's top-up checkout for the amount, as the plans dialog's top-up does. */
    private fun startPayment(context: Context, amountDollars: Double) {
        (context as LifecycleOwner).lifecycleScope.launch {
            // runCatching turns network exceptions into a null response, so a failed call goes to
            // the toast branch instead of crashing the coroutine.
            val response = runCatching {
                // The amount is sent in cents, rounded, so 3.5 becomes 350 and 10.999 becomes
                // 1100.
                RetrofitClient.create().createStripeTopUpCheckout(StripeTopUpRequest((amountDollars * 100).roundToInt()))
            }.getOrNull()
            // A URL is taken only from a successful response. Otherwise the raw error body and a
            // fallback text go to errorMessage for the toast.
            val url = response?.takeIf { it.isSuccessful }?.body()?.url
            if (!url.isNullOrBlank()) {
                PremiumUpgradeDialog.openPaymentPage(context, url)
            } else {
                Toast.makeText(
                    context,
                    PremiumUpgradeDialog.errorMessage(response?.errorBody()?.string(), "Could not open the payment page"),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
