/*
 * Exercises calls between Ann and Bob under Robolectric, covering calls placed, answered,
 * declined, cancelled, timed out, busy and interrupted. Ann acts through MainActivity and its call
 * screen fragment, tagged call_screen. Bob acts by sending requests in his own name to the test
 * backend. An incoming call starts as a backend push, which the test passes to FcmService. The
 * services the app asks for (the overlay ring and the foreground keeper) are built and started by
 * hand from the intents it requested. annAndBob has to come first, and callBob requires a chat
 * with Bob to be open.
 */
package com.dravelix.app.ui.call

import android.Manifest
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.push.FcmService
import com.dravelix.app.push.IncomingCallOverlayService
import com.dravelix.app.service.CallForegroundService
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.users.UsersFragment
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class CallJobsTest : AppTest() {

    /**
     * This is null when no call screen is attached, which lets callScreenCloses detect that it has
     * gone.
     */
    private fun MainActivity.callScreen() = supportFragmentManager.findFragmentByTag("call_screen") as? CallScreenFragment

    /**
     * This throws if the call screen is missing, so use it only after a wait has seen the screen.
     */
    private fun MainActivity.callView(id: Int): View = callScreen()!!.requireView().findViewById(id)

    private fun MainActivity.callText(id: Int) = (callView(id) as TextView).text.toString()

    /**
     * createdAt values are compared as strings, so the newest call is the one whose timestamp text
     * sorts last. maxBy throws when there are no calls.
     */
    private fun newestCallId() = backend.calls.values.maxBy { it["createdAt"] as String }["id"] as String

    /** Ann's home with Bob as a contact; her phone lets the app use the microphone. */
    private fun annAndBob(): MainActivity {
        annWithContacts("Bob")
        // The microphone permission is granted so that starting a call does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return openHome()
    }

    /** Ann calls Bob from his chat; the call rings on the stand-in. */
    private fun MainActivity.callBob(): String {
        click(R.id.chatCallButton)
        waitUntil("the call screen") { callScreen()?.view != null }
        return newestCallId()
    }

    /** The ended call's screen, held [ms] as the app does, then gone. */
    private fun MainActivity.callScreenCloses(status: String, ms: Long = 1300) {
        waitUntil("\"$status\"") { callText(R.id.callCallingModalStatus) == status }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        waitUntil("the call screen gone") { callScreen() == null }
    }

    /** The call entries of the open chat, newest last. */
    private fun MainActivity.chatCallLabels(): List<String> {
        // The whole view tree is walked depth first, collecting the texts of views with the id
        // callLabel in child order, so the newest entry comes last.
        fun labels(view: View): List<String> = when {
            view.id == R.id.callLabel -> listOf((view as TextView).text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { labels(view.getChildAt(it)) }
            else -> emptyList()
        }
        return labels(window.decorView)
    }

    /**
     * Sends a request to the backend in Bob's name, with an empty JSON body by default.
     */
    private fun bob(method: String, path: String, body: String = "{}") = request(method, path, body, "bob@example.com")

    @Test
    fun aPlacedCallRingsIsAcceptedAndEndsBackInTheChat() {
        val home = annAndBob()
        home.openChatWith("Bob")
        val callId = home.callBob()
        assertEquals("Bob", home.callText(R.id.callCallingModalName))
        assertEquals("Calling...", home.callText(R.id.callCallingModalStatus))
        // Bob must have been sent exactly one push, and its type must be incoming_call.
        assertEquals("incoming_call", backend.sentPushes.single { it["to"] == "bob@example.com" }["type"])

        bob("POST", "/api/call/$callId/accept")
        waitUntil("the connected card") { home.callView(R.id.callConnectedContent).visibility == View.VISIBLE }
        waitUntil("the call timer") { home.callText(R.id.callTimerText).isNotEmpty() }
        bob("POST", "/api/call/$callId/end")
        home.callScreenCloses("Call ended")
        waitUntil("back in the chat with Bob") { home.findViewById<TextView>(R.id.chatPeerName)?.text == "Bob" }
        // The chat must hold exactly one call entry, and it must be a voice call entry.
        waitUntil("the call in the chat") { home.chatCallLabels().singleOrNull()?.startsWith("Voice call · 0:0") == true }
    }

    @Test
    fun aDeclinedACancelledAndAnUnansweredCallEachEndTheirOwnWay() {
        val home = annAndBob()
        home.openChatWith("Bob")
        bob("POST", "/api/call/${home.callBob()}/decline")
        home.callScreenCloses("Call declined")

        val cancelled = home.callBob()
        home.callView(R.id.callCallingModalCancelButton).performClick()
        home.callScreenCloses("Call cancelled")
        // Cancelling from the calling modal has to reach the server as well as close the screen.
        assertEquals("cancelled", backend.calls[cancelled]!!["status"])

        // A 300 ms ring timeout lets the backend end the third call without an answer.
        backend.ringTimeoutMs = 300
        home.callBob()
        home.callScreenCloses("Call timed out")
        // A declined call is labelled Declined, while cancelled and timed-out calls are both
        // labelled No answer.
        waitUntil("the three calls in the chat") { home.chatCallLabels() == listOf("Declined", "No answer", "No answer") }
    }

    /** Bob calls Ann; his push reaches her phone as the Firebase host would hand it over. */
    private fun bobCallsAnn(): String {
        bob("POST", "/api/call", "{\"calleeId\":\"ann@example.com\"}")
        // The most recent push to Ann is the one for the call just placed.
        val push = backend.sentPushes.last { it["to"] == "ann@example.com" }
        // The push's data is passed on without its to entry, just as a delivered message would
        // carry it.
        Robolectric.buildService(FcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").setData(push - "to").build())
        // getValue throws if the push has no callId.
        return push.getValue("callId")
    }

    @Test
    fun anIncomingCallIsAnsweredFromItsRingWhichStops() {
        val phone = annAndBob()
        val callId = bobCallsAnn()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The ring's notification only shows the call: it still rings until Ann taps Accept.
        val card = phone.ringCard()
        assertEquals("Bob", card.findViewById<TextView>(R.id.incomingCallDialogName).text.toString())
        assertEquals("calling", backend.calls[callId]!!["status"])
        card.findViewById<View>(R.id.incomingCallAcceptButton).performClick()
        waitUntil("the call accepted") { backend.calls[callId]!!["status"] == "accepted" }
        waitUntil("the connected card") { phone.callView(R.id.callConnectedContent).visibility == View.VISIBLE }
        // Accepting removes the ring's notification.
        waitUntil("the ring silenced") { notifications.allNotifications.isEmpty() }

        phone.callView(R.id.endButton).performClick()
        waitUntil("the call ended") { backend.calls[callId]!!["status"] == "ended" }
        phone.callScreenCloses("Call ended")
        waitUntil("the home screen") { phone.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment }
    }

    @Test
    fun anIncomingCallDeclinedOnTheRingEndsOnTheServer() {
        val phone = annAndBob()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val declined = bobCallsAnn()
        phone.ringCard().findViewById<View>(R.id.incomingCallCancelButton).performClick()
        waitUntil("the call declined") { backend.calls[declined]!!["status"] == "declined" }
        waitUntil("the ring silenced") { notifications.allNotifications.isEmpty() }

        // With draw-over-apps, the ring is the overlay's card.
        ShadowSettings.setCanDrawOverlays(true)
        val callId = bobCallsAnn()
        val ring = waitForServiceRequest(IncomingCallOverlayService::class.java)
        val overlay = Robolectric.buildService(IncomingCallOverlayService::class.java, ring).create().startCommand(0, 1).get()
        // Views added through the overlay's window manager are searched for the one holding the
        // ring's buttons.
        val card = Shadow.extract<ShadowWindowManagerImpl>(overlay.getSystemService(WindowManager::class.java)).views.first { it.findViewById<View>(R.id.incomingCallCancelButton) != null }
        card.findViewById<View>(R.id.incomingCallCancelButton).performClick()
        waitUntil("the call declined") { backend.calls[callId]!!["status"] == "declined" }
    }

    @Test
    fun aRingEndsWithItsCallOnEveryCardItShows() {
        val phone = annAndBob()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        // rings waits until the vibrator runs, and quiet waits until the card, every notification
        // and the vibration have all ended.
        fun rings() = waitUntil("the ring") { vibrator.isVibrating }
        fun quiet(card: android.app.Dialog) =
            waitUntil("no card, notification or vibration") { !card.isShowing && notifications.allNotifications.isEmpty() && !vibrator.isVibrating }

        // Bob gives up while the ring's card shows.
        var callId = bobCallsAnn()
        var card = phone.ringCard()
        rings()
        bob("POST", "/api/call/$callId/cancel")
        quiet(card)

        // With draw-over-apps on a locked phone, the overlay's card and MainActivity's both show; both go.
        ShadowSettings.setCanDrawOverlays(true)
        fun overlayRings(): Pair<android.app.Dialog, View> {
            // Each ring sends a new start request, so every call gets a new overlay service.
            val overlay = Robolectric.buildService(IncomingCallOverlayService::class.java, waitForServiceRequest(IncomingCallOverlayService::class.java))
                .create().startCommand(0, 1).get()
            val windows = Shadow.extract<ShadowWindowManagerImpl>(overlay.getSystemService(WindowManager::class.java))
            val overlayCard = windows.views.single { it.findViewById<View>(R.id.incomingCallAcceptButton) != null }
            return phone.ringCard() to overlayCard
        }
        callId = bobCallsAnn()
        val (lockedCard, overlayCard) = overlayRings()
        rings()
        bob("POST", "/api/call/$callId/cancel")
        quiet(lockedCard)
        // Cancelling also removes the overlay's card from its window.
        assertFalse(overlayCard.isAttachedToWindow)

        // Answered on the overlay's card: the call screen answers it, and MainActivity's card goes.
        callId = bobCallsAnn()
        val (answeredCard, overlayAccept) = overlayRings()
        overlayAccept.findViewById<View>(R.id.incomingCallAcceptButton).performClick()
        // onNewIntent is protected, so it is called through reflection, passing the activity
        // intent that the overlay's Accept started.
        android.app.Activity::class.java.getDeclaredMethod("onNewIntent", android.content.Intent::class.java).apply { isAccessible = true }
            .invoke(phone, shadowOf(app).nextStartedActivity)
        waitUntil("the call accepted") { backend.calls[callId]!!["status"] == "accepted" }
        quiet(answeredCard)
        waitUntil("the connected card") { phone.callView(R.id.callConnectedContent).visibility == View.VISIBLE }
    }

    @Test
    fun aCallToAContactAlreadyInACallShowsBusyAtOnce() {
        val home = annAndBob()
        // Carol's call, once Bob accepts it, puts Bob in a call before Ann calls him.
        signUp("carol@example.com", "secret", "Carol")
        request("POST", "/api/call", "{\"calleeId\":\"bob@example.com\"}", "carol@example.com")
        bob("POST", "/api/call/${newestCallId()}/accept")
        home.openChatWith("Bob")
        home.callBob()
        // The 3000 passed here lets the Busy status take longer to arrive than in the other waits.
        waitUntil("\"Busy\" at once", 3000) { home.callText(R.id.callCallingModalStatus) == "Busy" }
        home.callScreenCloses("Busy", 2600)
        waitUntil("back in the chat with Bob") { home.findViewById<TextView>(R.id.chatPeerName)?.text == "Bob" }
    }

    /** The intent of the service of [type] that the app has asked the host to start (or stop). */
    private fun waitForServiceRequest(type: Class<*>, stop: Boolean = false): android.content.Intent {
        var asked: android.content.Intent? = null
        waitUntil("${type.simpleName} ${if (stop) "stopped" else "started"}") {
            // Each poll takes an entry off the started or stopped queue, so requests for other
            // services that come first are discarded.
            asked = if (stop) shadowOf(app).nextStoppedService else shadowOf(app).nextStartedService
            asked?.component?.className == type.name
        }
        return asked!!
    }

    @Test
    fun theInCallControlsRouteAudioMuteAndKeepTheCallAlive() {
        val home = annAndBob()
        // Ann's phone has a proximity sensor.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        home.openChatWith("Bob")
        val callId = home.callBob()
        bob("POST", "/api/call/$callId/accept")
        waitUntil("the connected card") { home.callView(R.id.callConnectedContent).visibility == View.VISIBLE }
        // The host runs the service the call screen starts, which keeps the call in the foreground.
        val keeper = waitForServiceRequest(CallForegroundService::class.java)
        // startCommand runs the service's start logic on the intent the app requested.
        val foreground = Robolectric.buildService(CallForegroundService::class.java, keeper).create().startCommand(0, 1)
        waitUntil("the call kept in the foreground") { CallForegroundService.isCallActive().value == true }
        // Heartbeats are stored under callId>user keys.
        waitUntil("Ann's heartbeat") { backend.callHeartbeats.containsKey("$callId>ann@example.com") }

        // The earpiece is the default: the screen blanks against the ear until the speaker is on.
        val audio = app.getSystemService(AudioManager::class.java)
        // The latest wake lock created is the proximity lock that the call screen took.
        val proximity = ShadowPowerManager.getLatestWakeLock()
        assertTrue(proximity.isHeld)
        home.callView(R.id.speakerToggleButton).performClick()
        assertTrue(audio.isSpeakerphoneOn)
        assertFalse(proximity.isHeld)
        home.callView(R.id.speakerToggleButton).performClick()
        assertFalse(audio.isSpeakerphoneOn)

        home.callView(R.id.muteButton).performClick()
        // The mute button's drawable must come from ic_mic_off.
        assertEquals(R.drawable.ic_mic_off, shadowOf((home.callView(R.id.muteButton) as android.widget.ImageButton).drawable).createdFromResId)

        home.callView(R.id.endButton).performClick()
        home.callScreenCloses("Call ended")
        waitForServiceRequest(CallForegroundService::class.java, stop = true)
        // The service is destroyed only after the app has asked for it to stop, as the host would
        // do, and only that ends the active flag.
        foreground.destroy()
        waitUntil("the call no longer kept") { CallForegroundService.isCallActive().value == false }
    }

    @Test
    fun aCallCutOffIsRecordedUntilItsMediaRouteRecovers() {
        val home = annAndBob()
        home.openChatWith("Bob")
        val callId = home.callBob()
        bob("POST", "/api/call/$callId/accept")
        waitUntil("the connected card") { home.callView(R.id.callConnectedContent).visibility == View.VISIBLE }

        // The media route reports the cut and the recovery as it does for a bound WebRTC call,
        // whose engine does not load on this host.
        val route = CallScreenMediaController(home.callScreen()!!)
        // The stored interruption record for Ann is read through the Room DAO, inside runBlocking
        // because the DAO call suspends.
        val record = { runBlocking { AppDatabase.getInstance(app).interruptedCallDao().get("ann@example.com") } }
        route.onSessionInterrupted()
        waitUntil("the cut-off call recorded") { record()?.callId == callId && record()?.peerName == "Bob" }
        route.onSessionRecovered()
        // Recovery deletes the record, so the read returns null.
        waitUntil("the record cleared") { record() == null }
    }
}
