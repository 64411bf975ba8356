package com.dravelix.app.billing

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.StripePlanRequest
import com.dravelix.app.network.StripeTopUpRequest
import com.dravelix.app.ui.common.BalanceFormat
import com.dravelix.app.ui.common.UiClick
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The upgrade dialog shown when the user hits a plan limit. It offers two
 * things, in this order:
 *
 * 1. the plans above the user's current one, paid through a Stripe checkout
 *    opened in the browser;
 * 2. a balance top-up, also paid through a Stripe checkout.
 */
object PremiumUpgradeDialog {

    // Allowed top-up range, in dollars.
    private const val MIN_TOPUP_DOLLARS = 1
    private const val MAX_TOPUP_DOLLARS = 500

    // One-tap top-up amounts, in dollars.
    private val QUICK_AMOUNTS_DOLLARS = listOf(5, 10, 20, 50)

    const val REASON_WEB_INVITE_LIMIT = "web_invite_limit"
    const val REASON_GEOALERT_LIMIT = "geoalert_limit"
    const val REASON_GROUP_CIRCLE_LIMIT = "group_circle_limit"
    const val REASON_LOCATION_HISTORY = "location_history"
    const val REASON_TRANSLATION_BALANCE = "translation_balance"
    const val REASON_GROUP_VOICE_LIMIT = "group_voice_limit"

    /**
     * Opens the upgrade dialog over the calling screen. The reason, one of the
     * REASON_ constants, is explained at the top of the dialog.
     */

    fun show(fragment: Fragment, reason: String?, onChanged: (() -> Unit)? = null) {
        // requireContext() throws once the fragment is detached, so a late call opens nothing.
        if (!fragment.isAdded) return
        val context = fragment.requireContext()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_premium_upgrade, null)
        val currentPlanLabel: TextView = view.findViewById(R.id.premiumUpgradeCurrentPlanText)
        val titleLabel: TextView = view.findViewById(R.id.premiumUpgradeTitleText)
        val reasonLabel: TextView = view.findViewById(R.id.premiumUpgradeReasonText)
        val planGroup: RadioGroup = view.findViewById(R.id.premiumUpgradePlanGroup)
        val payButton: Button = view.findViewById(R.id.premiumUpgradeStripeButton)
        val balanceLabel: TextView = view.findViewById(R.id.premiumUpgradeBalanceText)
        val quickAmountRow: LinearLayout = view.findViewById(R.id.premiumUpgradeAmountRow)
        val amountInput: EditText = view.findViewById(R.id.premiumUpgradeAmountInput)
        val topUpButton: Button = view.findViewById(R.id.premiumUpgradeTopUpButton)
        val busy: ProgressBar = view.findViewById(R.id.premiumUpgradeProgress)

        val reasonText = reasonText(reason)
        reasonLabel.text = reasonText
        // An unknown or missing reason gives an empty text, which hides the label.
        reasonLabel.isVisible = reasonText.isNotBlank()
        // Hidden until the plan resolves.
        titleLabel.isVisible = false
        planGroup.isVisible = false
        payButton.isVisible = false

        val dialog = AlertDialog.Builder(context).setView(view).create()
        // A transparent window lets only the layout's own background show around the content.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        view.findViewById<View>(R.id.premiumUpgradeCloseButton).setOnClickListener {
            UiClick.play(context)
            dialog.dismiss()
        }

        // One-tap top-up amounts: a row of convex pills, one button each.
        // Tapping one only fills the editable amount field; the top-up button
        // stays the single action that creates the order, so the amount can
        // still be corrected before confirming.
        val density = context.resources.displayMetrics.density
        QUICK_AMOUNTS_DOLLARS.forEachIndexed { index, amount ->
            val pill = Button(context).apply {
                // "$$amount" renders as "$5": the first $ is literal.
                text = "$$amount"
                isAllCaps = false
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.parseColor("#1B4D1E"))
                // The app-wide pill look: inflated, lifting on touch, tinted.
                setBackgroundResource(R.drawable.neu_pill_convex)
                // Clearing the tint keeps the button theme from recolouring the pill drawable.
                backgroundTintList = null
                // Without the default state-list animator, the button's press animation can't
                // override the elevation set below.
                stateListAnimator = null
                outlineProvider = ViewOutlineProvider.BACKGROUND
                elevation = 4 * density
                // The default minimum width would stretch the row past its equal
                // shares; the row decides the width, the label the padding.
                minWidth = 0
                // View keeps its own minimum width separate from TextView's minWidth, so both have
                // to be zero.
                minimumWidth = 0
                // Width 0 with weight 1 splits the row into equal shares at 40dp height. An 8dp
                // gap goes before every pill except the first.
                layoutParams = LinearLayout.LayoutParams(0, (40 * density).toInt(), 1f)
                    .apply { if (index > 0) marginStart = (8 * density).toInt() }
                setOnClickListener {
                    UiClick.play(context)
                    amountInput.setText(amount.toString())
                    // The caret moves to the end so further typing appends to the filled amount.
                    amountInput.setSelection(amountInput.text.length)
                }
            }
            quickAmountRow.addView(pill)
        }

        // This runs after dialog.show(), so the dialog first appears with the plan section hidden.
        // The view lifecycle scope cancels the work if the fragment's view is destroyed first; a
        // dialog fragment that has no view (the group voice dialog) uses its own lifecycle.
        (fragment.viewLifecycleOwnerLiveData.value ?: fragment).lifecycleScope.launch {
            val plan = PlanGate.refresh()
            val paidUntil = PlanGate.paidUntilLabel(plan)
            // A thrown call or a non-2xx response both give null here, and the balance label then
            // keeps its layout text.
            val profile = runCatching { RetrofitClient.create().getProfile() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body()
            // The fragment may have been detached while the requests ran; without this check,
            // views and context would be used after detach.
            if (!fragment.isAdded) return@launch

            // Show the plan the user is on and, if known, until when.
            val currentPlan = plan?.plan ?: "FREE"
            val untilLabel = paidUntil?.let { " · until $it" }.orEmpty()
            currentPlanLabel.text = "Your plan: ${PlanGate.planName(currentPlan)}$untilLabel"
            if (profile != null) {
                balanceLabel.text = "Balance: " +
                    BalanceFormat.format(profile.balanceCents, profile.balanceCurrency)
            }

            val options = plansOffered(currentPlan)
            // With nothing above the current plan, the plan list and pay button stay hidden.
            if (options.isEmpty()) {
                titleLabel.text =
                    "${PlanGate.planName(currentPlan)} is the highest plan - there is nothing to upgrade."
                titleLabel.isVisible = true
                return@launch
            }
            // Only Free and Premium 1 get this far, so any plan that isn't Free is Premium 1.
            titleLabel.text = if (currentPlan == "FREE") "Upgrade to Premium" else "Move up to Premium 2"
            titleLabel.isVisible = true
            for ((index, planKey) in options.withIndex()) {
                val radio = RadioButton(context).apply {
                    // The id must be set before addView, so the group records the preselected
                    // first option as its checked id.
                    id = View.generateViewId()
                    // A plan key without a label is shown as the raw key.
                    text = PLAN_LABELS[planKey] ?: planKey
                    textSize = 13f
                    tag = planKey
                    isChecked = index == 0
                }
                planGroup.addView(radio)
            }
            planGroup.isVisible = true
            payButton.isVisible = true
        }

        payButton.setOnClickListener {
            UiClick.play(context)
            // With no checked button the id is -1, findViewById returns null, and the tap does
            // nothing.
            val planKey = view.findViewById<RadioButton>(planGroup.checkedRadioButtonId)?.tag as? String
                ?: return@setOnClickListener
            // Both buttons stay disabled while a request is pending, so a second checkout can't be
            // started on top of it.
            setBusy(busy, payButton, topUpButton, true)
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                val response = runCatching {
                    RetrofitClient.create().createStripeSubscriptionCheckout(StripePlanRequest(planKey))
                }.getOrNull()
                if (!fragment.isAdded) return@launch
                setBusy(busy, payButton, topUpButton, false)
                val body = response?.takeIf { it.isSuccessful }?.body()
                // The server changed the plan without a checkout, so no page is opened and the
                // caller is told through onChanged.
                if (body?.upgraded == true) {
                    dialog.dismiss()
                    Toast.makeText(
                        context,
                        "Moving to ${PlanGate.planName(planKey)} - it takes effect as soon as Stripe confirms",
                        Toast.LENGTH_LONG,
                    ).show()
                    onChanged?.invoke()
                } else if (!body?.url.isNullOrBlank()) {
                    if (openPaymentPage(context, body!!.url!!)) dialog.dismiss()
                } else {
                    Toast.makeText(
                        context,
                        errorMessage(response?.errorBody()?.string(), "Could not open the payment page"),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        topUpButton.setOnClickListener {
            UiClick.play(context)
            // A comma is accepted as the decimal mark, so "12,50" reads as 12.50. An empty or
            // non-numeric entry gives null.
            val dollars = amountInput.text?.toString()?.replace(',', '.')?.toDoubleOrNull()
            // Both bounds are inclusive: $1 and $500 pass.
            if (dollars == null || dollars < MIN_TOPUP_DOLLARS || dollars > MAX_TOPUP_DOLLARS) {
                Toast.makeText(context, "Enter an amount from $$MIN_TOPUP_DOLLARS to $$MAX_TOPUP_DOLLARS", Toast.LENGTH_LONG)
                    .show()
                return@setOnClickListener
            }
            // This rounds instead of truncating, because 19.99 * 100 is 1998.9999… in floating
            // point. Rounding sends 1999 cents, where truncation would send 1998.
            val amountCents = (dollars * 100).roundToInt()
            setBusy(busy, payButton, topUpButton, true)
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                val response = runCatching {
                    RetrofitClient.create().createStripeTopUpCheckout(StripeTopUpRequest(amountCents))
                }.getOrNull()
                if (!fragment.isAdded) return@launch
                setBusy(busy, payButton, topUpButton, false)
                val url = response?.takeIf { it.isSuccessful }?.body()?.url
                if (!url.isNullOrBlank()) {
                    if (openPaymentPage(context, url)) dialog.dismiss()
                } else {
                    Toast.makeText(
                        context,
                        errorMessage(response?.errorBody()?.string(), "Could not open the payment page"),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        dialog.show()
    }

    /**
     * One sentence explaining the limit that opened the dialog; empty for an
     * unknown or missing reason.
     */

    private fun reasonText(reason: String?): String = when (reason) {
        REASON_WEB_INVITE_LIMIT ->
            "You have used all the web invites your plan includes. WhatsApp, Telegram and e-mail share one counter."
        REASON_GEOALERT_LIMIT ->
            "The Free plan allows 1 active GeoAlert area at a time. Your saved places are kept either way."
        REASON_GROUP_CIRCLE_LIMIT ->
            "The Free plan allows one Circle of your own. Joining someone else's Circle never counts against it."
        REASON_LOCATION_HISTORY ->
            "On the Free plan only the current day of location history is shown. Premium 1 and above show other days."
        REASON_TRANSLATION_BALANCE ->
            "Translation needs a balance of at least $2. Self-translation is also included in Premium."
        REASON_GROUP_VOICE_LIMIT ->
            "Without Premium the radio works in one group of up to 5 members. Premium 1 and above remove both limits."
        else -> ""
    }

    internal val PLAN_LABELS = mapOf(
        "PREMIUM_1" to "Premium 1 - full location history, unlimited Circles and GeoAlerts, 30 web invites",
        "PREMIUM_2" to "Premium 2 - everything in Premium 1, unlimited web invites",
    )

    /**
     * The plans a user can still move up to; none for any plan other than
     * Free and Premium 1.
     */

    internal fun plansOffered(currentPlan: String): List<String> = when (currentPlan) {
        "FREE" -> listOf("PREMIUM_1", "PREMIUM_2")
        "PREMIUM_1" -> listOf("PREMIUM_2")
        else -> emptyList()
    }

    /**
     * The progress bar and both buttons always switch together; busy shows the bar and disables
     * both buttons.
     */
    private fun setBusy(busy: ProgressBar, payButton: Button, topUpButton: Button, isBusy: Boolean) {
        busy.isVisible = isBusy
        payButton.isEnabled = !isBusy
        topUpButton.isEnabled = !isBusy
    }

    /**
     * Opens the checkout page in the browser; false, with a message, when no app can open it. The
     * dialog closes only once the browser has started; otherwise it stays so the user can try again.
     */
    internal fun openPaymentPage(context: Context, url: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No browser to open the payment page", Toast.LENGTH_LONG).show()
        false
    }

    internal fun errorMessage(body: String?, fallback: String): String =
        body?.takeIf { it.isNotBlank() }?.let {
            // This prefers the JSON "error" field. For a body that isn't JSON, or has no such
            // field, it shows the raw text cut to 140 characters. A null or blank body gives the
            // fallback.
            runCatching { JSONObject(it).optString("error") }.getOrNull()?.takeIf(String::isNotBlank) ?: it.take(140)
        } ?: fallback
}
