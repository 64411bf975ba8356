/*
 * Drives Ann's call screen through its translation features against the test backend: her language
 * for the call, the simplex push-to-talk mic, live translation turned on by Bob or by Ann once she
 * has a balance, and fast translation by holding a button or double-pressing volume up. Each test
 * first puts Ann in an accepted call with Bob through annInACallWithBob. It then acts on views
 * found by id inside the fragment tagged call_screen and waits on backend records such as
 * callAudio, callFastAudio, fastPhrases, calls and users. The After hook hangs up the call held in
 * ann after each test.
 */
package com.dravelix.app.ui.call

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

class CallTranslationJobsTest : AppTest() {

    /**
     * The cast fails when no fragment tagged call_screen is showing, so this is only used once a
     * call is open.
     */
    private fun MainActivity.callView(id: Int): View =
        (supportFragmentManager.findFragmentByTag("call_screen") as CallScreenFragment).requireView().findViewById(id)

    /** Ann's phone in the test's call. */
    private var ann: MainActivity? = null

    /**
     * ann stays null if a test fails before the home screen opens, and the safe call then skips
     * the hang-up.
     */
    @After
    fun annHangsUp() {
        ann?.hangUp()
    }

    /** Ann (English) in an accepted call with Bob (German), after she did [first] on her home screen. */
    private fun annInACallWithBob(first: MainActivity.() -> Unit = {}): Pair<MainActivity, String> {
        annWithContacts("Bob")
        // The languages are set on the backend before the home screen opens, and the subtitle
        // checks later expect text tagged with Ann's code, en.
        backend.users.getValue("ann@example.com").languageCode = "en"
        backend.users.getValue("bob@example.com").languageCode = "de"
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // ann is set before first runs, so the After hook can still hang up if the setup block or
        // the call fails.
        val home = openHome().also { ann = it }
        // first runs on the home screen before the call starts, so a test can change settings that
        // the call then reads.
        home.first()
        val callId = home.callBobWhoAccepts()
        // Returning only once the connected card is visible means every test begins on an active
        // call screen.
        waitUntil("the connected card") { home.callView(R.id.callConnectedContent).visibility == View.VISIBLE }
        return home to callId
    }

    /**
     * Depth-first search that returns the first view of the given type, the view itself included,
     * or null when nothing in the tree matches.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun theLanguageTagChangesAnnsLanguageForTheCallAndHerProfile() {
        val (home, callId) = annInACallWithBob()
        val tag = home.callView(R.id.callPeerLanguageName) as TextView
        waitUntil("Ann's language on the tag") { tag.text == "English" }

        home.callView(R.id.callPeerLanguageRow).performClick()
        // The language picker is the latest dialog shown, and its Spinner holds the language names
        // as adapter items.
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        val languages = picker.find(Spinner::class.java)!!
        // The adapter may be null or empty until the languages load, and the wait treats both
        // cases as zero items.
        waitUntil("the languages") { languages.adapter?.count ?: 0 > 0 }
        // Picks the first index whose item equals Spanish; first throws if the list has no such
        // item.
        languages.setSelection((0 until languages.adapter.count).first { languages.adapter.getItem(it) == "Spanish" })
        val ok = { v: View -> (v as? TextView)?.text == "OK" }
        // Searches the picker's tree depth-first for a text view reading OK and returns null when
        // there is none.
        fun View.okButton(): View? = if (ok(this)) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).okButton() } }
        picker.okButton()!!.performClick()

        waitUntil("Spanish on the tag") { tag.text == "Spanish" }
        // The change reaches both the call record, where Ann is the caller, and her stored
        // profile.
        assertEquals("es", backend.calls.getValue(callId)["callerLanguage"])
        assertEquals("es", backend.users.getValue("ann@example.com").languageCode)
    }

    @Test
    fun inSimplexAnnsMicIsOpenOnlyWhileSheHoldsTheButton() {
        val (home, _) = annInACallWithBob()
        val mic = home.callView(R.id.muteButton) as ImageButton
        // The mic counts as open when the button's drawable was created from ic_mic.
        fun micOpen() = shadowOf(mic.drawable).createdFromResId == R.drawable.ic_mic
        // Each touch sits at the origin with zero times; only the action differs between press and
        // release.
        fun press(action: Int) = mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        waitUntil("the translation row") { home.callView(R.id.translationRow).visibility == View.VISIBLE }

        // Turning simplex on closes the mic at once, even though Ann had it open.
        home.callView(R.id.simplexButton).performClick()
        assertFalse(micOpen())
        press(MotionEvent.ACTION_DOWN)
        assertTrue(micOpen())
        press(MotionEvent.ACTION_UP)
        // The mic closes a moment after the release.
        assertTrue(micOpen())
        // Idling the main looper for 500 ms runs the delayed close that the release queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(micOpen())

        // Leaving simplex gives back Ann's own choice, which was an open mic.
        home.callView(R.id.simplexButton).performClick()
        assertTrue(micOpen())
    }

    /** The lines of Ann's live translation feed. */
    private fun MainActivity.feedLines(): List<String> {
        val feed = callView(R.id.translationFeedList) as ViewGroup
        // Only TextView children count; any other child of the feed list maps to null and is
        // dropped.
        return (0 until feed.childCount).mapNotNull { (feed.getChildAt(it) as? TextView)?.text?.toString() }
    }

    @Test
    fun liveTranslationThatBobTurnsOnShowsWhatHeSaysInAnnsLanguage() {
        val (home, callId) = annInACallWithBob()
        // Mode 1 turns Bob's live translation on, and the server then keeps a socket for Ann in
        // callAudio, keyed by the call id and her user id.
        request("POST", "/api/call/$callId/translation", "{\"mode\":1}", "bob@example.com")
        waitUntil("Ann's translation socket") { backend.callAudio.containsKey("$callId>ann@example.com") }

        backend.heardInCall(callId, "bob@example.com", "Guten Tag")
        // The expected subtitle is the phrase prefixed with Ann's language code, so it depends on
        // the languages set in annInACallWithBob.
        waitUntil("the subtitle in English") { (home.callView(R.id.subtitleText) as TextView).text == "[en] Guten Tag" }
        waitUntil("Bob's line in the feed") { home.feedLines().any { it.contains("Guten Tag") } }

        // Mode 0 turns it off again, and the wait checks that the server drops Ann's socket.
        request("POST", "/api/call/$callId/translation", "{\"mode\":0}", "bob@example.com")
        waitUntil("Ann's translation socket closed") { !backend.callAudio.containsKey("$callId>ann@example.com") }
    }

    @Test
    fun annsOwnLiveTranslationWaitsForTheBalanceThenTranslatesBob() {
        val (home, callId) = annInACallWithBob {
            // In her settings Ann picks the translation that runs with the call (ChatGPT) over fast translation.
            click(R.id.currentUserPanel)
            // The selector reads 3 Fast by default, and one click moves it to the engine labelled
            // 1.
            waitUntil("the translation selector") { findViewById<TextView>(R.id.translationEngineSelector)?.text == "3 Fast" }
            click(R.id.translationEngineSelector)
            assertEquals("1 ChatGPT", findViewById<TextView>(R.id.translationEngineSelector).text)
            click(R.id.accountCloseButton)
        }
        val toggle = home.callView(R.id.translationButton1)
        waitUntil("the translation toggle") { toggle.visibility == View.VISIBLE }

        // With no balance the first tap only brings the top-up offer, and the assertion below
        // checks that no translation socket opened.
        toggle.performClick()
        waitUntil("the top-up offer") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.topUpHintText)?.text?.startsWith("Translation needs a balance") == true
        }
        assertFalse(backend.callAudio.containsKey("$callId>ann@example.com"))
        // What Bob said before reaches Ann's feed as the call's history once her translation runs.
        backend.heardInCall(callId, "bob@example.com", "Hallo Ann")

        // A balance of 500 lets the second tap start translation.
        backend.balances["ann@example.com"] = 500
        toggle.performClick()
        waitUntil("Ann's translation socket") { backend.callAudio.containsKey("$callId>ann@example.com") }
        waitUntil("the history in the feed") { home.feedLines().any { it.contains("Hallo Ann") } }
        backend.heardInCall(callId, "bob@example.com", "Guten Tag")
        waitUntil("the subtitle in English") { (home.callView(R.id.subtitleText) as TextView).text == "[en] Guten Tag" }
    }

    /** Ann's phone has a speech recognizer. */
    private fun phoneHasASpeechRecognizer() {
        // Registering a service for the RecognitionService interface gives the phone a recognizer;
        // both fast-translation tests call this before the call opens.
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The latest recognizer hears [text]. */
    private fun recognizerHears(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) },
    )

    @Test
    fun holdingTheFastButtonTranslatesWhatAnnSays() {
        phoneHasASpeechRecognizer()
        val (home, callId) = annInACallWithBob()
        // The fast-translation socket lives in callFastAudio, apart from live translation's
        // callAudio, and opens with the call without any tap.
        waitUntil("Ann's fast-translation socket") { backend.callFastAudio.containsKey("$callId>ann@example.com") }

        val talk = home.callView(R.id.fastTalkButton)
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // The wait confirms the recognizer received an intent before any result is fed to it.
        waitUntil("the recognizer listening") {
            ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null
        }
        recognizerHears("good morning")
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // singleOrNull also checks that exactly one phrase reached the server.
        waitUntil("the phrase on the server") { backend.fastPhrases.singleOrNull()?.get("text") == "good morning" }
        waitUntil("Ann's line in the feed") { home.feedLines().any { it.contains("good morning") } }
    }

    @Test
    fun twoQuickPressesOfVolumeUpTranslateContinuouslyUntilButtonTwoIsTapped() {
        phoneHasASpeechRecognizer()
        val (home, callId) = annInACallWithBob()
        waitUntil("Ann's fast-translation socket") { backend.callFastAudio.containsKey("$callId>ann@example.com") }
        val screen = (home.supportFragmentManager.findFragmentByTag("call_screen") as CallScreenFragment).dialog!!
        // Two down-and-up pairs of volume up, sent to the call screen's dialog, make the quick
        // double press that starts continuous translation.
        repeat(2) {
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        }
        waitForToast("Continuous translation on - tap button 2 to stop")
        recognizerHears("see you soon")
        // any accepts other phrases on the server alongside this one.
        waitUntil("the phrase on the server") { backend.fastPhrases.any { it["text"] == "see you soon" } }

        // Button 2 is orange while Ann translates continuously, and a tap on it stops that.
        val button2 = home.callView(R.id.translationButton2) as TextView
        // Compares the default tint with a fixed color the test treats as orange; a null tint list
        // counts as not orange.
        fun orange() = button2.backgroundTintList?.defaultColor == android.graphics.Color.parseColor("#F57C00")
        assertTrue(orange())
        button2.performClick()
        waitUntil("continuous translation stopped") { !orange() }
    }
}
