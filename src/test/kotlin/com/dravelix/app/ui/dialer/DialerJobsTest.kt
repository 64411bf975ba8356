/*
 * Robolectric tests of the phone dialer and its call screen against the test backend and a Telnyx
 * client whose calls the test controls. The dialer tests type digits, wait for the country and
 * rate lookup, and check the stores for recent numbers, last call cost and language pair.
 * annCallsBerlin dials +4930125 and returns the matching far-end Call; the test then rings,
 * answers, hangs up or speaks on it and checks the screen, the backend's call records and the
 * balance in cents. Incoming calls start from an FCM data message delivered to FcmService, which
 * must get the line ready and post a single ring notification. Translation tests toggle the call
 * screen's controls and wait on the backend's per-call flags and messages.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.data.LastCallCostStore
import com.dravelix.app.data.PstnLanguagePairStore
import com.dravelix.app.data.RecentPstnNumbersStore
import android.app.Notification
import android.app.NotificationManager
import com.dravelix.app.domain.telephony.TelnyxLine
import com.dravelix.app.push.FcmService
import com.dravelix.app.ui.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import com.telnyx.webrtc.sdk.Call
import com.telnyx.webrtc.sdk.TelnyxClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DialerJobsTest : AppTest() {

    /**
     * Reads a TextView's text by id; it throws if the view is not in the activity.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The country and rate of the number on the keypad, once its lookup has run. */
    private fun MainActivity.waitForCountry(expected: String) = waitUntil("\"$expected\" (shown: ${text(R.id.dialerCountryText)})") {
        // Moves the main looper on by 500 ms on every check, so delayed lookup work gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        text(R.id.dialerCountryText) == expected
    }

    @Test
    fun aTypedNumberShowsItsCountryAndRateARecentOneComesBackAndTheLanguagePairIsKept() {
        signUp("ann@example.com", "secret", "Ann")
        // Balances are in cents: 500 is shown as "Balance: $5.00".
        backend.balances["ann@example.com"] = 500
        // Both stores are filled before the home screen opens, so the dialer shows them when it is
        // built.
        LastCallCostStore.saveText(app, "Last call (+1 415 555 0123): $0.03")
        RecentPstnNumbersStore.record(app, "14155550123")
        val home = openHome()
        home.click(R.id.phoneCallButton)
        waitUntil("the dialer with the balance") { home.findViewById<TextView>(R.id.dialerBalanceText)?.text == "Balance: $5.00" }
        assertEquals("Last call (+1 415 555 0123): $0.03", home.text(R.id.dialerLastCallCostText))

        // Pressing call with no digits gives an error instead of a call.
        home.click(R.id.dialerCallButton)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.dialerErrorText).visibility)
        assertEquals("Enter a number to call", home.text(R.id.dialerErrorText))

        // Types 4,9,3,0,1,2,5; the backspace removes the 5, leaving 493012, which the assertion
        // expects grouped as +49, 30 and 12.
        listOf(R.id.dialerKey4, R.id.dialerKey9, R.id.dialerKey3, R.id.dialerKey0, R.id.dialerKey1, R.id.dialerKey2, R.id.dialerKey5).forEach { home.click(it) }
        home.click(R.id.dialerBackspaceButton)
        assertEquals("+49\u200230\u200212", home.text(R.id.dialerNumberText))
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", home.text(R.id.dialerPhoneFlag))
        home.waitForCountry("Germany · $0.02/min")

        home.click(R.id.dialerContactsButton)
        // The first item of the contacts list is the recent number recorded above, 14155550123.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        assertEquals("+1\u2002415\u2002555 0123", home.text(R.id.dialerNumberText))
        home.waitForCountry("United States · $0.01/min")

        val own = home.findViewById<Spinner>(R.id.dialerOwnLanguageSpinner)
        val peer = home.findViewById<Spinner>(R.id.dialerPeerLanguageSpinner)
        // Seven languages must be loaded before an index is chosen.
        waitUntil("the languages") { own.adapter?.count == 7 }
        own.setSelection(0)
        peer.setSelection(1)
        home.click(R.id.dialerSaveLanguagesButton)
        assertEquals("Languages saved", ShadowToast.getTextOfLatestToast())
        // Indexes 0 and 1 are saved for Ann as the pair en to de.
        assertEquals(PstnLanguagePairStore.Pair("en", "de"), PstnLanguagePairStore.load(app, "ann@example.com"))
    }

    /** The call screen that the dialer's call button opened. */
    private fun MainActivity.callScreen() = supportFragmentManager.findFragmentByTag("pstn_call")?.view

    /**
     * The same lookup as above, for the call screen's view.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Ann, who has the number +4930111222 and $5, calls +4930125 from the dialer; the call at the far end. */
    private fun MainActivity.annCallsBerlin(): com.telnyx.webrtc.sdk.Call {
        // Sets Ann's caller id in the backend before the call is placed.
        backend.users["ann@example.com"]!!.callerIdNumber = "+4930111222"
        backend.balances["ann@example.com"] = 500
        click(R.id.phoneCallButton)
        // Types 4930125 with no backspace, which the far end sees as +4930125.
        listOf(R.id.dialerKey4, R.id.dialerKey9, R.id.dialerKey3, R.id.dialerKey0, R.id.dialerKey1, R.id.dialerKey2, R.id.dialerKey5).forEach { click(it) }
        click(R.id.dialerCallButton)
        waitUntil("the call at the far end") { TelnyxClient.calls.values.any { it.destination == "+4930125" && !it.isEnded } }
        // single fails if more than one open call has that destination.
        return TelnyxClient.calls.values.single { it.destination == "+4930125" && !it.isEnded }
    }

    @Test
    fun aDialledCallRingsConnectsSendsTonesAndIsChargedWhenHungUp() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        val call = home.annCallsBerlin()
        val screen = home.callScreen()!!
        assertEquals("+4930111222", call.callerIdNumber)
        waitUntil("the caller id") { screen.text(R.id.pstnFromNumberText) == "From: +4930111222" }
        // ring and answer act from the far end, and the screen's status follows each of them.
        call.ring()
        waitUntil("ringing") { screen.text(R.id.pstnStatusText) == "Ringing..." }
        call.answer()
        waitUntil("connected") { screen.text(R.id.pstnStatusText) == "Connected" }

        screen.findViewById<View>(R.id.pstnKeypadToggle).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pstnDtmfKeypad).visibility)
        screen.findViewById<View>(R.id.pstnDtmf5).performClick()
        // The keypad's 5 is sent as one DTMF tone on the call.
        assertEquals(listOf("5"), call.tonesSent)

        // A second on the line: one started minute.
        Thread.sleep(1100)
        screen.findViewById<View>(R.id.pstnEndCallButton).performClick()
        assertEquals("Call ended", screen.text(R.id.pstnStatusText))
        assertEquals(true, call.isEnded)
        // One started minute to Germany at $0.024 is 2 cents.
        waitUntil("the charge") { backend.balances["ann@example.com"] == 498 }
        val record = backend.pstnCalls.values.single()
        waitUntil("the call's record") { record["charged_cents"] == 2 }
        assertEquals("+4930125", record["to_number"])
        // The stored text gives the number and a duration starting "00:0", so a call under ten
        // minutes.
        waitUntil("the last call's cost") { LastCallCostStore.get(app)?.startsWith("Last call (+4930125, 00:0") == true }
        // The call screen closes after a delay, so the looper is moved on by 2 s before the dialer
        // is expected back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil("the dialer back") { home.callScreen() == null && home.findViewById<View>(R.id.dialerCallButton) != null }
    }

    @Test
    fun translationInACallShowsTheOtherPartysLineAndTheHistoryKeepsTheCall() {
        annWithContacts("Bob")
        PstnLanguagePairStore.save(app, "ann@example.com", "en", "de")
        // In her settings Ann has picked the call's translation over fast translation.
        com.dravelix.app.data.SessionManager(app).run { fastTranslation; saveFastTranslation(false) }
        val home = openHome()
        val call = home.annCallsBerlin()
        val screen = home.callScreen()!!
        call.answer()
        waitUntil("connected") { screen.text(R.id.pstnStatusText) == "Connected" }
        // Only one call exists, so its id is the single key.
        val pstnCallId = backend.pstnCalls.keys.single()

        screen.findViewById<View>(R.id.pstnTranslateToggle).performClick()
        // Translation is on only when the backend has both the call's audio socket and its
        // "translating" flag.
        waitUntil("the translation socket") { backend.pstnAudio.containsKey(pstnCallId) && backend.pstnCalls[pstnCallId]!!["translating"] == true }
        // The backend plays the far end saying this, and the screen should show it tagged [en].
        backend.pstnPartySaid(pstnCallId, "Guten Tag")
        val chat = screen.findViewById<android.widget.LinearLayout>(R.id.pstnTranslationChatContainer)
        waitUntil("the other party's line") { chat.childCount > 0 && (0 until chat.childCount).any { (chat.getChildAt(it) as? TextView)?.text?.contains("[en] Guten Tag") == true } }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pstnTranslationChatScroll).visibility)

        // Two-way: Ann's own speech goes to the other party too, until she turns it off.
        screen.findViewById<View>(R.id.pstnTranslateOutgoingToggle).performClick()
        waitUntil("two-way translation") { backend.pstnCalls[pstnCallId]!!["outgoing"] == true && screen.findViewById<View>(R.id.pstnOutgoingTimerText).visibility == View.VISIBLE }
        // Runs two-way translation for 4 s of looper time before it is turned off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        screen.findViewById<View>(R.id.pstnTranslateOutgoingToggle).performClick()
        waitUntil("two-way translation off") { backend.pstnCalls[pstnCallId]!!["outgoing"] == false }

        screen.findViewById<View>(R.id.pstnEndCallButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil("the dialer back") { home.callScreen() == null }
        // Back leaves the app from the dialer; Ann opens it again.
        val again = launch()
        again.openChatWith("Bob")
        again.click(R.id.chatCallListButton)
        val rows = ShadowDialog.getLatestDialog().findViewById<android.widget.LinearLayout>(R.id.pstnHistoryContainer)
        // Collects the text of every TextView under root, depth first.
        fun texts(root: View): List<String> = when (root) {
            is android.view.ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            is TextView -> listOf(root.text.toString())
            else -> emptyList()
        }
        // The history row names the pair from the far end's language to Ann's.
        waitUntil("the call's row") { texts(rows).any { it.contains("German → English") } }
        assertTrue(texts(rows).toString(), texts(rows).any { it.contains("4930125") })
        // In the first row's first horizontal layout, the last child opens that call's messages.
        val check = (rows.getChildAt(0) as android.widget.LinearLayout).getChildAt(0) as android.widget.LinearLayout
        check.getChildAt(check.childCount - 1).performClick()
        val lines = ShadowDialog.getLatestDialog().findViewById<android.widget.LinearLayout>(R.id.pstnMessagesContainer)
        // The stored line is prefixed with "Callee: ".
        waitUntil("the translated line") { texts(lines).any { it.contains("Callee: [en] Guten Tag") } }
    }

    /** Ann's line, logged in on the push of [call] from the far end: the ring. */
    private fun ringsFrom(call: Call): Notification {
        // Sends FcmService a data message whose metadata JSON carries the far-end call's id and
        // the caller's number.
        Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("app").setData(
            mapOf("message" to "Incoming call", "metadata" to "{\"call_id\":\"${call.callId}\",\"caller_number\":\"+4930125\"}"),
        ).build())
        // awaitReady must report true, so the line logged in because of the push.
        assertTrue("the line logs in on the push", kotlinx.coroutines.runBlocking { TelnyxLine.awaitReady() })
        // Exactly one notification, the ring, must exist.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    @Test
    fun anIncomingCallRingsAndItsAcceptAnswersIt() {
        signUp("ann@example.com", "secret", "Ann")
        backend.users["ann@example.com"]!!.callerIdNumber = "+4930111222"
        openHome()
        // The far end's call and the backend's record of it are both set up before the push
        // arrives.
        val call = TelnyxClient.callIn("+4930125")
        backend.pstnCallArrives("ann@example.com", "+4930125")
        val ring = ringsFrom(call)
        assertEquals("+4930125", ring.extras.getString(Notification.EXTRA_TEXT))

        // The ring's tap opens the app on the ring; the call is answered on its Accept.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(ring.contentIntent).savedIntent).setup().get()
        assertFalse(call.isAnswered)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.incomingCallAcceptButton).performClick()
        assertTrue(call.isAnswered)
        // Accepting also clears the ring notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        waitUntil("the call screen") { opened.callScreen() != null }
        val screen = opened.callScreen()!!
        waitUntil("connected") { screen.text(R.id.pstnStatusText) == "Connected" }
        // Only the part before the first space is compared, since more text follows the number.
        assertEquals("+4930125", screen.text(R.id.pstnNumberText).substringBefore(" "))
        waitUntil("the incoming call's record, with its caller") { backend.pstnCalls.values.any { it["direction"] == "incoming" && it["from_number"] == "+4930125" } }

        call.hangUp("NORMAL_CLEARING")
        waitUntil("the call ended") { screen.text(R.id.pstnStatusText) == "Call ended" }
    }

    @Test
    fun anIncomingCallDeclinedOnItsRingOrGivenUpByTheFarEndIsNeverAnswered() {
        signUp("ann@example.com", "secret", "Ann")
        val phone = openHome()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val declined = TelnyxClient.callIn("+4930125")
        ringsFrom(declined)
        // Declining on the card ends the call without answering it.
        phone.ringCard().findViewById<View>(R.id.incomingCallCancelButton).performClick()
        assertTrue(declined.isEnded)
        assertFalse(declined.isAnswered)
        waitUntil("the ring stopped") { notifications.allNotifications.isEmpty() }

        // The far end gives up while the card shows: the card goes with the ring.
        val gaveUp = TelnyxClient.callIn("+4930126")
        ringsFrom(gaveUp)
        val card = phone.ringCard()
        // The far end hangs up while the card is still showing.
        gaveUp.hangUp("NO_ANSWER")
        waitUntil("the card gone") { !card.isShowing }
        assertTrue(notifications.allNotifications.isEmpty())
        // A tap that lands as the card goes answers nothing and opens no call screen.
        card.findViewById<View>(R.id.incomingCallAcceptButton).performClick()
        // Runs any work the late tap posted before checking that nothing answered.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(gaveUp.isAnswered)
        assertEquals(null, phone.callScreen())
    }

    @Test
    fun theTopUpOpensTheCheckoutForTheAmount() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        home.click(R.id.phoneCallButton)
        waitUntil("the dialer") { home.findViewById<View>(R.id.dialerTopUpButton) != null }
        home.click(R.id.dialerTopUpButton)
        val topUp = ShadowDialog.getLatestDialog()
        // A comma is accepted as the decimal separator: "12,50" becomes 1250 cents.
        topUp.findViewById<TextView>(R.id.topUpAmountInput).text = "12,50"
        topUp.findViewById<View>(R.id.topUpConfirmButton).performClick()
        // peek leaves the started activity in place, so nextStartedActivity below can still read
        // its URL.
        waitUntil("the payment page") { shadowOf(home).peekNextStartedActivity()?.action == android.content.Intent.ACTION_VIEW }
        val checkout = backend.checkouts.values.single()
        assertEquals(mapOf("purpose" to "topup", "amountCents" to 1250), checkout.filterKeys { it == "purpose" || it == "amountCents" })
        assertTrue(shadowOf(home).nextStartedActivity.data.toString().startsWith(backend.baseUrl + "checkout/"))
    }

    /** Ann in a connected call to +4930125, with fast translation (the default), English to German; the call screen. */
    private fun MainActivity.annInAFastTranslatedCall(): View {
        // Speech recognition and the language pair must be set up before the call is placed.
        phoneCanRecogniseSpeech()
        PstnLanguagePairStore.save(app, "ann@example.com", "en", "de")
        val call = annCallsBerlin()
        val screen = callScreen()!!
        call.answer()
        waitUntil("connected") { screen.text(R.id.pstnStatusText) == "Connected" }
        return screen
    }

    /**
     * Sends the event to the audio translation toggle, with zero down and event times.
     */
    private fun View.press(action: Int) = findViewById<View>(R.id.pstnTranslateAudioToggle)
        .dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun fastTranslationSaysWhatAnnHoldsTheButtonFor() {
        signUp("ann@example.com", "secret", "Ann")
        val screen = openHome().annInAFastTranslatedCall()
        val pstnCallId = backend.pstnCalls.keys.single()

        // Holding the toggle down opens the translation socket and starts the recognizer.
        screen.press(android.view.MotionEvent.ACTION_DOWN)
        waitUntil("the translation socket") { backend.pstnAudio.containsKey(pstnCallId) && backend.pstnCalls[pstnCallId]!!["translating"] == true }
        waitUntil("the recognizer") { org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        heard("Good morning")
        // Lifting the button ends the recording; what was heard is sent on the call tagged with
        // the other party's language.
        screen.press(android.view.MotionEvent.ACTION_UP)
        val chat = screen.findViewById<android.widget.LinearLayout>(R.id.pstnTranslationChatContainer)
        waitUntil("Ann's line, as said on the call") { (0 until chat.childCount).any { (chat.getChildAt(it) as? TextView)?.text?.contains("[de] Good morning") == true } }
        // The backend stores the line with Ann's name in front.
        assertEquals("Ann: [de] Good morning", backend.pstnMessages[pstnCallId]!!.single()["text"])
    }

    @Test
    fun fastTranslationWithoutTwoDollarsOffersATopUp() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        val screen = home.annInAFastTranslatedCall()
        // The balance drops to 100 cents, $1.00, after the call is connected, so only the press
        // meets it.
        backend.balances["ann@example.com"] = 100

        screen.press(android.view.MotionEvent.ACTION_DOWN)
        waitUntil("the top-up") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // With the top-up offered instead, the backend never set a "translating" flag for the
        // call.
        assertEquals(null, backend.pstnCalls.values.single()["translating"])
    }
}
