/*
 * Drives the app's billing screens against the backend and checks both what the dialogs show and
 * what the backend recorded. The upgrade test enters amounts and plans, then checks the refusal
 * toast or the checkouts and view intents that follow. The return test feeds a checkout's success
 * and cancel URLs back to the activity as new intents. The balance test opens the top-up from a
 * chat. The plan test writes a plan and an entitlement straight into the backend, then follows
 * PlanGate and EntitlementManager through a logout and a second login.
 */
package com.dravelix.app.billing

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class BillingJobsTest : AppTest() {

    /** The upgrade dialog from account settings' top-up button, once it knows the plan. */
    private fun MainActivity.openUpgrade(): android.app.Dialog {
        click(R.id.accountTopUpButton)
        val dialog = ShadowDialog.getLatestDialog()
        // Waits for two radio buttons, so the dialog has loaded its plans before the caller reads
        // or clicks anything in it.
        waitUntil("the plans") { dialog.findViewById<RadioGroup>(R.id.premiumUpgradePlanGroup).childCount == 2 }
        return dialog
    }

    @Test
    fun theUpgradeDialogOpensACheckoutForAPlanOrAnAmountAndRefusesAnAmountOutOfBounds() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        home.click(R.id.currentUserPanel)
        val dialog = home.openUpgrade()
        assertEquals("Your plan: FREE", dialog.findViewById<TextView>(R.id.premiumUpgradeCurrentPlanText).text)
        assertEquals("Balance: $0.00", dialog.findViewById<TextView>(R.id.premiumUpgradeBalanceText).text)

        // 0.5 is below the $1 floor that the toast names. The later single() on checkouts shows
        // that this click created no checkout.
        dialog.findViewById<EditText>(R.id.premiumUpgradeAmountInput).setText("0.5")
        dialog.findViewById<View>(R.id.premiumUpgradeTopUpButton).performClick()
        assertEquals("Enter an amount from $1 to $500", ShadowToast.getTextOfLatestToast())
        // A quick-amount pill fills the field.
        (dialog.findViewById<LinearLayout>(R.id.premiumUpgradeAmountRow).getChildAt(0) as TextView).performClick()
        dialog.findViewById<View>(R.id.premiumUpgradeTopUpButton).performClick()
        // peek leaves the intent queued, so the nextStartedActivity read below still gets the same
        // payment page.
        waitUntil("the payment page") { shadowOf(home).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // single() also fails if the refused amount had made a checkout.
        val topUp = backend.checkouts.values.single()
        assertEquals("topup", topUp["purpose"])
        assertTrue(shadowOf(home).nextStartedActivity.data.toString().startsWith(backend.baseUrl + "checkout/cs_"))

        // The dialog is opened a second time; two checkouts exist after this click, so the
        // subscription is found by filtering on its purpose.
        home.openUpgrade().findViewById<View>(R.id.premiumUpgradeStripeButton).performClick()
        waitUntil("the plan's payment page") { shadowOf(home).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("PREMIUM_1", backend.checkouts.values.single { it["purpose"] == "subscription" }["plan"])
        // Opening a subscription checkout sets no plan, because nothing has been paid.
        assertNull(backend.plans["ann@example.com"])
    }

    @Test
    fun theCheckoutsWayBackShowsThatNothingWasPaidYet() {
        signUp("ann@example.com", "secret", "Ann")
        // Kept as a controller so that newIntent can deliver the checkout's return URLs to this
        // same activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = controller.get()
        app.logIn("ann@example.com", "secret")
        waitUntil("the home screen") { app.findViewById<View>(R.id.currentUserPanel) != null }
        // The top-up checkout is created by a direct request, not through the dialog, so it is the
        // only checkout.
        request("POST", "/api/stripe/checkout/topup", "{\"amountCents\":500}", "ann@example.com")
        val checkout = backend.checkouts.values.single()

        // The success URL arrives while the backend has no confirmed payment, so only the start of
        // the still-confirming message is checked.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(checkout["successUrl"] as String)))
        val result = ShadowDialog.getLatestDialog()
        waitUntil("the checkout's summary") {
            result.findViewById<TextView>(R.id.paymentResultMessage).text.startsWith("Stripe is still confirming your payment")
        }
        result.findViewById<View>(R.id.paymentResultOk).performClick()

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(checkout["cancelUrl"] as String)))
        val cancelled = ShadowDialog.getLatestDialog()
        assertEquals("Payment not completed", cancelled.findViewById<TextView>(R.id.paymentResultTitle).text)
        assertEquals("Nothing was charged. You can try again at any time.", cancelled.findViewById<TextView>(R.id.paymentResultMessage).text)
    }

    @Test
    fun aZeroBalanceStopsGeoAlertsFromTheChatAndTheTopUpKeepsItsMinimum() {
        annWithContacts("Bob")
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatGeoAlertsButton)
        // The safe calls let the wait pass over the time before any top-up dialog exists.
        waitUntil("the top-up") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.topUpBalanceText) != null }
        val topUp = ShadowDialog.getLatestDialog()
        assertEquals("Your balance: $0.00", topUp.findViewById<TextView>(R.id.topUpBalanceText).text)
        topUp.findViewById<EditText>(R.id.topUpAmountInput).setText("2")
        topUp.findViewById<View>(R.id.topUpConfirmButton).performClick()
        // 2 is below the $3 minimum, so the dialog shows its error. The chat behind it still shows
        // Bob, so the refusal left the chat open.
        assertEquals("The minimum top-up is $3.", topUp.findViewById<TextView>(R.id.topUpErrorText).text)
        assertEquals("Bob", home.findViewById<TextView>(R.id.chatPeerName).text)
    }

    @Test
    fun thePlanAndEntitlementsFollowTheSignedInUser() {
        for (name in listOf("Ann", "Bob")) signUp("${name.lowercase()}@example.com", "secret", name)
        // Paid, by the test alone.
        backend.plans["ann@example.com"] = "PREMIUM_1"
        backend.entitlements["ann@example.com"] = listOf("PREMIUM_FEATURE_1")
        val home = openHome()
        // Plan and entitlement are waited for together, because each may arrive at a different
        // time after sign-in.
        waitUntil("Ann's plan") { PlanGate.current()?.plan == "PREMIUM_1" && EntitlementManager.hasEntitlement(PremiumFeature.PREMIUM_FEATURE_1) }
        assertFalse(PlanGate.isFree())

        home.click(R.id.currentUserPanel)
        home.click(R.id.accountLogoutButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.logoutConfirmButton).performClick()
        waitUntil("signed out") { home.findViewById<View>(R.id.loginButton) != null }
        // Logout clears the plan and entitlements before the next user signs in.
        assertNull(PlanGate.current())
        assertFalse(EntitlementManager.hasEntitlement(PremiumFeature.PREMIUM_FEATURE_1))

        home.logIn("bob@example.com", "secret")
        // No plan was written for Bob, and his plan must read FREE, not Ann's PREMIUM_1 left over.
        waitUntil("Bob's plan") { PlanGate.current()?.plan == "FREE" }
        assertTrue(PlanGate.isFree())
    }
}
