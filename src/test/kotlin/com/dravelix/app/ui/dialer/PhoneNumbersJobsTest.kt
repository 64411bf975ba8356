/*
 * Robolectric tests drive the dialer's phone-number flows end to end through the UI against the
 * test backend. They cover ordering a German number with its country's requirements, asking the
 * assistant, answering support, buying an approved number, and sending and receiving SMS. Each
 * test signs up a user, seeds the backend directly and opens the dialer. It then walks through the
 * dialogs found with ShadowDialog and checks both the screens and the backend's records. Each new
 * dialog becomes the latest one, so tests keep a reference to a dialog before tapping anything
 * that opens the next.
 */
package com.dravelix.app.ui.dialer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import com.dravelix.backend.Backend
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PhoneNumbersJobsTest : AppTest() {

    /**
     * Returns whichever dialog was shown most recently, so two calls around a tap can return
     * different dialogs.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Lists the dialog's whole view tree in depth-first pre-order, starting at its window's decor
     * view; throws if the dialog has no window.
     */
    private fun Dialog.views(): List<View> {
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(window!!.decorView)
    }

    /**
     * Collects the text of every TextView in the tree, which includes EditTexts, buttons and views
     * that are hidden.
     */
    private fun Dialog.texts() = views().mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Returns the first view whose text matches exactly; throws NoSuchElementException when none
     * does, which fails the test at that step.
     */
    private fun Dialog.withText(text: String) = views().first { (it as? TextView)?.text?.toString() == text }

    /**
     * Returns the first EditText whose hint matches, so form fields are found by the hint they
     * show.
     */
    private fun Dialog.field(hint: String) = views().first { (it as? EditText)?.hint?.toString() == hint } as EditText

    /** Ann's dialer, opened from her home screen. */
    private fun annOnTheDialer(): MainActivity {
        val home = openHome()
        home.click(R.id.phoneCallButton)
        // The dialer counts as open once its buy-number button exists in the activity's views.
        waitUntil("the dialer") { home.findViewById<View>(R.id.dialerBuyNumberButton) != null }
        return home
    }

    /** From "Order new number": Germany, then what a German local number asks for. */
    private fun MainActivity.germanRequirements() {
        click(R.id.dialerBuyNumberButton)
        dialog().withText("Order new number").performClick()
        val picker = dialog()
        // Continue is tapped only after the spinner holds exactly one country, so that country is
        // the one selected.
        waitUntil("the countries") { picker.findViewById<android.widget.Spinner>(R.id.phoneCountryPickerSpinner).adapter?.count == 1 }
        picker.findViewById<View>(R.id.phoneCountryPickerContinueButton).performClick()
        // The identity check keeps the picker itself from satisfying the wait; only a newer dialog
        // showing the German title does.
        waitUntil("the requirements") { dialog() !== picker && dialog().texts().contains("Germany - phone number") }
    }

    @Test
    fun aNumberIsOrderedWithWhatItsCountryAsksAndNotBeforeAllIsGiven() {
        signUp("ann@example.com", "secret", "Ann")
        backend.users["ann@example.com"]!!.verifiedPhone = "+4915112345678"
        val home = annOnTheDialer()
        home.germanRequirements()
        val overview = dialog()
        // The price arrives after the dialog opens, so the test waits for it before reading the
        // rest of the overview.
        waitUntil("the price") { overview.findViewById<TextView>(R.id.phoneRequirementsPriceText).text.contains("1.50") }
        assertTrue(overview.texts().toString(), overview.texts().any { it.contains("Proof of address") })
        overview.findViewById<CheckBox>(R.id.phoneRequirementsAckCheckbox).isChecked = true
        overview.findViewById<View>(R.id.phoneRequirementsContinueButton).performClick()

        val form = dialog()
        val submit = form.findViewById<View>(R.id.phoneFormSubmitButton)
        // The first EditText in tree order is the name field; its value is expected later under
        // the answer key de-name.
        form.views().filterIsInstance<EditText>().first().setText("Ann Example")
        form.field("First name").setText("Ann")
        form.field("Street address").setText("Hauptstr. 1")
        form.field("City").setText("Berlin")
        form.field("Postal code").setText("10115")
        // The proof of address is still missing.
        assertFalse(submit.isEnabled)

        val bill = File(app.cacheDir, "bill.pdf").apply { writeBytes(byteArrayOf(37, 80, 68, 70, 1, 2, 3)) }
        form.withText("Choose File").performClick()
        val shadowActivity = shadowOf(home)
        // Robolectric records the picker started by Choose File; answering that same intent with
        // RESULT_OK and the file's Uri hands the chosen document back to the form.
        shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bill)))
        // Here, attaching the document is what enables submit.
        assertTrue(submit.isEnabled)
        submit.performClick()

        // Submitting is asynchronous, so the test waits for the backend to record the request
        // before inspecting it.
        waitUntil("the request") { backend.numberRequests.isNotEmpty() }
        val request = backend.numberRequests.values.single()
        assertEquals("Ann Example", request.answers.get("de-name").asString)
        assertEquals("Hauptstr. 1", request.address.get("street_address").asString)
        // The uploaded document must match the file byte for byte under the requirement key
        // de-proof.
        assertArrayEquals(bill.readBytes(), request.documents["de-proof"])
        waitUntil("the request's state") { dialog().texts().any { it == "Request: pending-approval" } }
        // The dialer's status line combines the country code, the number type and the request
        // state.
        assertEquals("Number request (DE, local): pending-approval", home.findViewById<TextView>(R.id.dialerPhoneStatusText).text)
    }

    @Test
    fun theAssistantAnswersFromWhatTheCountryAsks() {
        signUp("ann@example.com", "secret", "Ann")
        backend.users["ann@example.com"]!!.verifiedPhone = "+4915112345678"
        annOnTheDialer().germanRequirements()
        dialog().findViewById<View>(R.id.phoneRequirementsAiButton).performClick()
        val assistant = dialog()
        assistant.findViewById<EditText>(R.id.phoneAiInputText).setText("What do I need?")
        assistant.findViewById<View>(R.id.phoneAiSendButton).performClick()
        waitUntil("the reply") { assistant.texts().any { it.contains("Proof of address: a bill or a registration") } }
    }

    @Test
    fun anApprovedRequestsSupportMessageIsAnsweredAndItsNumberBought() {
        signUp("ann@example.com", "secret", "Ann")
        // The balance is in cents: the purchase later takes 150 for the first month and 100 for
        // set-up, leaving 500 - 150 - 100 = 250.
        backend.balances["ann@example.com"] = 500
        // The request is created and approved directly in the backend; the review message later
        // appears as support's message in the chat.
        val request = Backend.NumberRequest("req-1", "ann@example.com", "DE", "local", backend.stamp())
        backend.numberRequests[request.id] = request
        backend.reviewNumberRequest(request.id, "approved", "Your documents are fine")
        val home = annOnTheDialer()
        home.click(R.id.dialerBuyNumberButton)
        val numbers = dialog()
        // The approved request's row shows this exact label, and waiting for it also confirms that
        // the list has loaded.
        waitUntil("the request") { numbers.texts().contains("Approved \u2713 \u00b7 tap to choose and buy a number") }

        // Tapping the messages row opens the support chat as an AlertDialog.
        numbers.withText("\u2709  Messages with Telnyx support \u00b7 reply").performClick()
        val chat = dialog() as android.app.AlertDialog
        waitUntil("support's message") { chat.texts().contains("Support: Your documents are fine") }
        chat.views().filterIsInstance<EditText>().single().setText("Thank you")
        // The positive button sends the typed reply.
        chat.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the reply") { chat.texts().contains("You: Thank you") }
        // The backend keeps comments as pairs; the user's own reply is stored with false as its
        // first element.
        assertEquals(false to "Thank you", request.comments.last())
        chat.dismiss()

        (numbers.withText("Approved \u2713 \u00b7 tap to choose and buy a number").parent as View).performClick()
        // Advancing the main looper's clock by one second runs any main-thread work posted with a
        // delay of up to that long.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The offers show as the items of an AlertDialog's list; three are expected, and the first
        // one is bought.
        waitUntil("the numbers on offer") { (dialog() as? android.app.AlertDialog)?.listView?.adapter?.count == 3 }
        shadowOf(dialog() as android.app.AlertDialog).clickOnItem(0)
        // Buying the first offer makes it the user's only number on the backend.
        waitUntil("the number bought") { backend.phoneNumbers["ann@example.com"] == listOf("+49305550001") }
        // The first month ($1.50) and the set-up ($1.00).
        assertEquals(250, backend.balances["ann@example.com"])
        // The bought number also becomes the caller ID.
        assertEquals("+49305550001", backend.users["ann@example.com"]!!.callerIdNumber)
        waitUntil("the number on the dialer") { home.findViewById<TextView>(R.id.dialerPhoneStatusText).text == "Your number: +49305550001" }
    }

    @Test
    fun smsGoOutFromTheComposerAndComeInLive() {
        signUp("ann@example.com", "secret", "Ann")
        // Unlike the last test, the user has a caller ID number here, and the chat offers sending.
        backend.users["ann@example.com"]!!.callerIdNumber = "+4930111222"
        val home = annOnTheDialer()
        home.click(R.id.dialerSmsButton)
        val chat = dialog()
        // The incoming SMS is injected only after the app has opened its stream to the backend, so
        // it can reach the open chat live.
        waitUntil("Ann's control stream") { backend.streamCount("ann@example.com") > 0 }
        backend.smsArrives("ann@example.com", "+4930125", "Hallo Ann")
        waitUntil("the SMS") { chat.texts().contains("Hallo Ann") }

        chat.findViewById<View>(R.id.smsChatSendButton).performClick()
        val compose = dialog()
        compose.findViewById<EditText>(R.id.smsComposeNumberInput).setText("+4930125")
        compose.findViewById<View>(R.id.smsComposeSendButton).performClick()
        // Sending with a number but no text is refused with a toast.
        assertEquals("Enter a message", ShadowToast.getTextOfLatestToast())
        compose.findViewById<EditText>(R.id.smsComposeInputText).setText("Hi there")
        compose.findViewById<View>(R.id.smsComposeSendButton).performClick()
        // The backend records the SMS as outgoing, together with its text and peer number.
        waitUntil("the SMS sent") { backend.smsMessages.any { it["direction"] == "outgoing" && it["text"] == "Hi there" && it["peer_number"] == "+4930125" } }
        // After sending, the compose dialog closes and the chat log shows the sent and the
        // received message together.
        waitUntil("the log again") { !compose.isShowing && chat.texts().contains("Hi there") && chat.texts().contains("Hallo Ann") }
    }

    @Test
    fun withoutANumberSmsAreNotOffered() {
        signUp("ann@example.com", "secret", "Ann")
        annOnTheDialer().click(R.id.dialerSmsButton)
        val chat = dialog()
        // Without a caller ID number, the chat explains why SMS are unavailable and hides the send
        // button.
        waitUntil("the reason") { chat.texts().contains("This phone number is not capable of sending or receiving SMS: you have no phone number yet") }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.smsChatSendButton).visibility)
    }
}
