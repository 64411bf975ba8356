/*
 * Shows the account's plan and balance, and runs SMS phone verification from a single button.
 * refreshPlanAndBalance loads the plan through PlanGate and then the profile, and writes to the
 * screen only if the fragment is still attached. The phoneVerified and verifiedPhoneNumber fields
 * are changed through applyPhoneVerification, which redraws the button and moves tariffPlanText
 * between two rows. A tap runs onPhoneVerifyClicked, then askPhoneNumber, then sendPhoneCode, then
 * showPhoneCodeDialog. Every dialog is built by buildPhoneDialog and is shown before
 * capWidthToAppColumn is called on it.
 */
package com.dravelix.app.ui.account

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.billing.PlanGate
import com.dravelix.app.network.PhoneVerificationSendRequest
import com.dravelix.app.network.extractErrorMessage
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// This file holds one section of the AccountSettingsFragment class: the plan and balance refresh,
// the phone verification button, and the dialogs that collect and confirm a phone number.
// The members below are declared in other sections of the class and are used here:
//   fun getApi(): ApiService
//   fun getSessionManager(): SessionManager
//   fun formatBalance(cents: Long, currency: String): String
//   fun renderPlanRibbon(plan: String, info: PlanResponse)
//   fun startCooldown(ref: Ref.ObjectRef<CountDownTimer>, parts: PhoneDialogParts, i: Int)
//   fun showError(parts: PhoneDialogParts, s: String)
//   class PhoneDialogParts
class AccountSettingsFragment : Fragment() {

    /**
     * One TextView that renderPhoneVerifyButton moves between the phone row and the plan row. It
     * must be assigned before that method runs with a view present, or the lateinit access throws.
     */
    private lateinit var tariffPlanText: TextView
    private lateinit var balanceText: TextView
    // Phone-verification state of the phone button. While `false` tapping the
    // button asks for the phone number; once `true` the approved phone number is
    // shown and the verification dialog only offers changing it.
    private var phoneVerified: Boolean = false
    /**
     * Kept null whenever phoneVerified is false, because applyPhoneVerification enforces this. It
     * pre-fills the number input and forms the message of the approved dialog.
     */
    private var verifiedPhoneNumber: String? = null

    companion object {
        private const val ARG_OPEN_INVITE_DIALOG = "arg_open_invite_dialog"

        /**
         * Stores the flag in the arguments Bundle rather than a field, so Android restores it when
         * the fragment is recreated. It defaults to false.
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
     * The plan and the profile are fetched one after the other in one coroutine. A failed profile
     * call, whether an exception or a non-2xx response, leaves the balance text unchanged. A null
     * plan stops the update before the balance is written, even if the profile loaded.
     */
    private fun refreshPlanAndBalance() {
        lifecycleScope.launch {
            // Refresh the plan cache first
            val info = PlanGate.refresh()
            // Then fetch the balance from the profile
            val profileResp = runCatching { api.getProfile(sessionManager.getOrCreateDeviceId()) }.getOrNull()
            val profile = profileResp?.takeIf { it.isSuccessful }?.body()
            // Both awaits may outlast the fragment, so views are touched only while it is still
            // added.
            if (!isAdded) return@launch
            val plan = info?.plan ?: return@launch
            tariffPlanText.text = plan
            // Keep the top ribbon in step with the freshly-loaded plan.
            renderPlanRibbon(plan, info)
            profile?.let {
                balanceText.text = formatBalance(it.balanceCents, it.balanceCurrency)
            }
        }
    }

    /**
     * Render the phone-verify button. Unverified: green text "Approve phone", the
     * unapproved background and no phone number shown; the plan sits in the phone row.
     * Verified: white text "You phone approved !" on the approved background, the
     * approved phone number shown, and the plan moved into its own row. Safe to call
     * before `onViewCreated` inflates the view (no-op in that case).
     */
    private fun renderPhoneVerifyButton() {
        // Every lookup returns early, so a layout missing any of these views is left as it is.
        val root = view ?: return
        val button = root.findViewById<Button>(R.id.accountPhoneVerifyButton) ?: return
        val phoneRow = root.findViewById<LinearLayout>(R.id.accountPhoneRow) ?: return
        val tariffRow = root.findViewById<LinearLayout>(R.id.accountTariffRow) ?: return
        val verifiedPhoneText = root.findViewById<TextView>(R.id.accountVerifiedPhoneText) ?: return

        if (phoneVerified) {
            button.text = "You phone approved !"
            button.setTextColor(Color.WHITE)
            button.setBackgroundResource(R.drawable.phone_verify_approved_background)
            verifiedPhoneText.text = verifiedPhoneNumber.orEmpty()
            verifiedPhoneText.visibility = View.VISIBLE
            // Move the plan into the separate plan row.
            (tariffPlanText.parent as? ViewGroup)?.removeView(tariffPlanText)
            tariffRow.addView(tariffPlanText, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            tariffRow.visibility = View.VISIBLE
        } else {
            button.text = "Approve phone"
            button.setTextColor(Color.parseColor("#2E7D32"))
            button.setBackgroundResource(R.drawable.phone_verify_unapproved_background)
            verifiedPhoneText.visibility = View.GONE
            // Plan goes back into the phone row and the separate plan row is hidden.
            (tariffPlanText.parent as? ViewGroup)?.removeView(tariffPlanText)
            // Zero width with weight 1 lets the plan take the space left beside the phone button.
            // In the plan row it only wraps its content.
            phoneRow.addView(tariffPlanText, LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ))
            tariffRow.visibility = View.GONE
        }
    }

    /**
     * Apply the account's phone-verification state to the button. The [number] is
     * kept only when [verified] is `true`.
     */
    internal fun applyPhoneVerification(verified: Boolean, number: String?) {
        phoneVerified = verified
        // Example: applyPhoneVerification(false, "+15551234567") stores null, not the number.
        verifiedPhoneNumber = if (verified) number else null
        // The state is stored even when the fragment is not added, and only the redraw is skipped.
        if (isAdded) renderPhoneVerifyButton()
    }

    // ------------------------------------------------------------------------
    // SMS phone verification
    // ------------------------------------------------------------------------

    /**
     * Builds the shared phone-verification dialog ([R.layout.dialog_phone_verify]).
     * The caller fills in the title / message / primary-button text and wires the
     * listeners; this only inflates the layout on a transparent window background.
     * Tapping [cancelText] (default "Cancel") dismisses the dialog; pass `null` to
     * hide that button.
     */
    private fun buildPhoneDialog(
        title: String,
        message: String,
        primaryText: String,
        cancelText: String? = "Cancel"
    ): PhoneDialogParts {
        val root = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_phone_verify, null)
        // The transparent window background leaves only the inflated layout's own drawing visible.
        val dialog = AlertDialog.Builder(requireContext()).setView(root).create().apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        val parts = PhoneDialogParts(
            dialog = dialog,
            title = root.findViewById(R.id.phoneVerifyTitle),
            message = root.findViewById(R.id.phoneVerifyMessage),
            input = root.findViewById(R.id.phoneVerifyInput),
            error = root.findViewById(R.id.phoneVerifyError),
            cancel = root.findViewById(R.id.phoneVerifyCancel),
            secondary = root.findViewById(R.id.phoneVerifySecondary),
            primary = root.findViewById(R.id.phoneVerifyPrimary)
        )
        parts.title.text = title
        parts.message.text = message
        parts.primary.text = primaryText
        if (cancelText == null) {
            parts.cancel.visibility = View.GONE
        } else {
            parts.cancel.text = cancelText
        }
        // This default dismiss can be replaced by callers, as onPhoneVerifyClicked does with its
        // "Change number" action.
        parts.cancel.setOnClickListener { dialog.dismiss() }
        return parts
    }

    /** A single OK dialog showing a title + message, used for info and error results. */
    private fun showPhoneMessage(title: String, message: String) {
        val parts = buildPhoneDialog(title, message, primaryText = "OK", cancelText = null)
        parts.primary.setOnClickListener { parts.dialog.dismiss() }
        parts.dialog.show()
        // Called after show(), the same order used by every dialog here.
        capWidthToAppColumn(parts.dialog, requireContext())
    }

    /**
     * Entry point from the "Approve phone" button. An unverified phone goes straight to
     * the phone-number question; an approved phone shows the approved number with a
     * "Change number" option instead.
     */
    private fun onPhoneVerifyClicked() {
        // Without an approved phone there is nothing to show, so the number prompt opens directly.
        if (!phoneVerified) {
            askPhoneNumber()
            return
        }
        val parts = buildPhoneDialog(
            title = "Phone approved",
            message = verifiedPhoneNumber.orEmpty(),
            primaryText = "OK",
            cancelText = "Change number"
        )
        // Replaces the plain dismiss from buildPhoneDialog, so "Change number" closes this dialog
        // and opens the number prompt.
        parts.cancel.setOnClickListener {
            parts.dialog.dismiss()
            askPhoneNumber()
        }
        parts.primary.setOnClickListener { parts.dialog.dismiss() }
        parts.dialog.show()
        capWidthToAppColumn(parts.dialog, requireContext())
    }

    /** Asks the user for their phone number: a number-description plus an input. */
    private fun askPhoneNumber() {
        val parts = buildPhoneDialog(
            title = "Your phone number",
            message = "We will send an SMS with a code to this number. " +
                "Use the international format, for example +972501234567.",
            primaryText = "Send code"
        )
        parts.input.apply {
            visibility = View.VISIBLE
            hint = "+972501234567"
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            // Pre-fill with the already verified number, if any.
            setText(verifiedPhoneNumber ?: "+")
            setSelection(text.length)
        }
        parts.primary.setOnClickListener {
            // Spaces, parentheses and hyphens are removed before validation. For example, "+972
            // (50) 123-4567" becomes "+972501234567".
            val raw = parts.input.text?.toString().orEmpty()
                .replace(Regex("[\\s()-]"), "")
            // E.164 — ITU-T Recommendation E.164.
            if (!raw.matches(Regex("^\\+[1-9]\\d{7,14}$"))) {
                // The listener is on the layout's own button, so the dialog stays open here and
                // the user can correct the input.
                parts.error.visibility = View.VISIBLE
                parts.error.text = "Enter the number like +972501234567"
                return@setOnClickListener
            }
            // This dialog is closed before sending, because sendPhoneCode opens its own result or
            // code dialog.
            parts.dialog.dismiss()
            sendPhoneCode(raw)
        }
        parts.dialog.show()
        capWidthToAppColumn(parts.dialog, requireContext())
    }

    /** Sends an SMS code to [phone] and opens the code-confirmation dialog (or settles it). */
    private fun sendPhoneCode(phone: String) {
        // The toast appears at once, before the request starts, as feedback while the call runs.
        Toast.makeText(requireContext(), "Sending the code…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // A thrown exception becomes null and is reported as "No connection to the server". A
            // non-2xx response shows the server's error text through extractErrorMessage, with a
            // fallback.
            val resp = runCatching {
                api.sendPhoneVerificationCode(PhoneVerificationSendRequest(phone))
            }.getOrNull()
            if (!isAdded) return@launch
            if (resp == null || !resp.isSuccessful) {
                showPhoneMessage("Code was not sent", resp?.extractErrorMessage("Could not send the code")
                    ?: "No connection to the server")
                return@launch
            }
            val body = resp.body()
            // The server may report the number as already verified. It is then marked approved
            // with the entered phone, and no code dialog opens.
            if (body?.alreadyVerified == true) {
                // The account was already verified — nothing to check, just show it.
                applyPhoneVerification(true, phone)
                return@launch
            }
            // A missing body or a missing resendAfterSeconds falls back to 60 seconds.
            val resendAfter = body?.resendAfterSeconds ?: 60
            showPhoneCodeDialog(phone, resendAfter)
        }
    }

    /**
     * The code-confirmation dialog: a numeric code input of up to 8 digits, a resend
     * button with a cooldown, and a "Confirm" button that checks the code.
     */
    private fun showPhoneCodeDialog(phone: String, resendAfterSeconds: Int) {
        val parts = buildPhoneDialog(
            title = "Enter the code",
            message = "A code was sent by SMS to $phone.",
            primaryText = "Confirm"
        )
        parts.input.apply {
            visibility = View.VISIBLE
            hint = "Code from the SMS"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            // The 8-character filter together with the 4-character minimum checked on submit means
            // only codes of 4 to 8 digits are sent.
            filters = arrayOf(InputFilter.LengthFilter(8))
        }
        parts.secondary.visibility = View.VISIBLE
        parts.dialog.show()
        capWidthToAppColumn(parts.dialog, requireContext())

        // Resend-cooldown timer; cancelled when the dialog is dismissed.
        val resendTimerRef = Ref.ObjectRef<CountDownTimer>()
        startCooldown(resendTimerRef, parts, resendAfterSeconds)

        // Dismissing the dialog by any route cancels the timer, so it stops ticking for a dialog
        // that is gone.
        parts.dialog.setOnDismissListener { resendTimerRef.element?.cancel() }

        parts.primary.setOnClickListener {
            // The input is trimmed before the length check, so spaces do not count toward the 4
            // characters.
            val code = parts.input.text?.toString().orEmpty().trim()
            if (code.length < 4) {
                showError(parts, "Enter the code from the SMS")
                return@setOnClickListener
            }
            // Disabling Confirm before launching prevents a second submission while
            // verifyPhoneCode is running.
            parts.primary.isEnabled = false
            lifecycleScope.launch { verifyPhoneCode(parts, phone, code) }
        }
        parts.secondary.setOnClickListener {
            // Any earlier error is hidden and Resend is disabled before the request, so a resend
            // cannot be started twice. The same timer holder is passed on.
            parts.error.visibility = View.GONE
            parts.secondary.isEnabled = false
            lifecycleScope.launch { resendPhoneCode(parts, phone, resendTimerRef) }
        }
    }

}
