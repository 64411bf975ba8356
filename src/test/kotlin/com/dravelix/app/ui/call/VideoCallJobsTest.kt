/*
 * Runs the video call screen through ringing, accepting, toggling mic and camera, ending,
 * cancelling, a busy callee, answering an incoming push and the camera preview test, all against
 * the test backend. Helpers find the fragment tagged video_call_screen and its views by id:
 * videoScreen returns null once the screen is gone, while videoView assumes it is still there.
 * Tests act through clicks or through server requests made as Bob or Carol, then wait on the
 * backend's call status or on the screen's texts and drawables.
 */
package com.dravelix.app.ui.call

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.push.FcmService
import com.dravelix.app.ui.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Video calls: WebRTC's native library is absent here, so the screen's own flow runs without media. */
class VideoCallJobsTest : AppTest() {

    /**
     * The safe cast gives null when no video screen is showing, which tests use to tell that it
     * closed.
     */
    private fun MainActivity.videoScreen() = supportFragmentManager.findFragmentByTag("video_call_screen") as? VideoCallScreenFragment

    /**
     * Throws when the screen is gone, so it is only called after a wait has shown the screen's
     * view.
     */
    private fun <T : View> MainActivity.videoView(id: Int): T = videoScreen()!!.requireView().findViewById(id)

    /** Ann video-calls Bob from his chat; the call rings on the stand-in as a video call. */
    private fun annVideoCallsBob(): Pair<MainActivity, String> {
        annWithContacts("Bob")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatVideoCallButton)
        waitUntil("the video call screen") { home.videoScreen()?.view != null }
        // single holds because Ann's call is the only one on the backend at this point.
        val call = backend.calls.values.single()
        assertEquals("video", call["callType"])
        waitUntil("Bob's name on the ring") { home.videoView<TextView>(R.id.videoCallingModalName).text == "Bob" }
        return home to call["id"] as String
    }

    /**
     * True when the button's current drawable was created from that resource id.
     */
    private fun ImageButton.shows(drawable: Int) = shadowOf(this.drawable).createdFromResId == drawable

    @Test
    fun aVideoCallThatBobAcceptsConnectsItsTogglesWorkAndAnnEndsIt() {
        val (home, callId) = annVideoCallsBob()
        // Bob accepts through the server, and Ann's screen is expected to follow with Connected.
        request("POST", "/api/call/$callId/accept", "{}", "bob@example.com")
        waitUntil("connected") { home.videoView<TextView>(R.id.videoStatusText).text == "Connected" }
        assertEquals(View.GONE, home.videoView<View>(R.id.videoCallingModal).visibility)

        val mic = home.videoView<ImageButton>(R.id.videoMicToggleButton)
        val camera = home.videoView<ImageButton>(R.id.videoCameraToggleButton)
        mic.performClick()
        camera.performClick()
        // One click on each turns both off, which shows as their off icons.
        waitUntil("mic and camera off") { mic.shows(R.drawable.ic_mic_off) && camera.shows(R.drawable.ic_videocam_off) }

        home.videoView<View>(R.id.videoEndCallButton).performClick()
        waitUntil("the call ended on the server") { backend.calls.getValue(callId)["status"] == "ended" }
        // The screen may close first, so either no view or the Call ended text ends the wait.
        waitUntil("\"Call ended\"") { home.videoScreen()?.view == null || home.videoView<TextView>(R.id.videoStatusText).text == "Call ended" }
    }

    @Test
    fun anIncomingVideoCallIsAnsweredFromItsRing() {
        annWithContacts("Bob")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // This test builds the activity itself so it can pause and stop it later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val phone = openHome(controller.get())
        // Bob video-calls Ann; his push reaches her phone as the Firebase host would hand it over.
        request("POST", "/api/call", "{\"calleeId\":\"ann@example.com\",\"callType\":\"video\"}", "bob@example.com")
        // The last push addressed to Ann carries the call's data, including callId.
        val push = backend.sentPushes.last { it["to"] == "ann@example.com" }
        Robolectric.buildService(FcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").setData(push - "to").build())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The ring's notification shows the call; Ann's Accept answers it.
        val card = phone.ringCard()
        assertEquals("Incoming video call", card.findViewById<TextView>(R.id.incomingCallDialogTitle).text.toString())
        assertEquals("calling", backend.calls.getValue(push.getValue("callId"))["status"])
        // Ann taps Accept as she leaves the app, so the answer comes back while she is away: the call screen waits for her return.
        controller.pause().saveInstanceState(Bundle()).stop()
        card.findViewById<View>(R.id.incomingCallAcceptButton).performClick()
        waitUntil("the call accepted") { backend.calls.getValue(push.getValue("callId"))["status"] == "accepted" }
        // Answering clears every notification, the ring's included.
        waitUntil("the ring silenced") { notifications.allNotifications.isEmpty() }
        // No video screen opens while the activity is stopped; it only appears after start and
        // resume.
        assertNull(phone.videoScreen())
        controller.start().resume()
        waitUntil("connected") { phone.videoScreen()?.view != null && phone.videoView<TextView>(R.id.videoStatusText).text == "Connected" }
    }

    @Test
    fun aVideoCallToAContactAlreadyInACallShowsBusyAndCloses() {
        annWithContacts("Bob")
        signUp("carol@example.com", "secret", "Carol")
        // Carol calls Bob and he accepts, so he is already in a call when Ann rings him.
        request("POST", "/api/call", "{\"calleeId\":\"bob@example.com\"}", "carol@example.com")
        request("POST", "/api/call/${backend.calls.keys.single()}/accept", "{}", "bob@example.com")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatVideoCallButton)
        // The 3000 ms limit requires Busy to appear quickly.
        waitUntil("\"Busy\" at once", 3000) { home.videoScreen()?.view != null && home.videoView<TextView>(R.id.videoCallingModalStatus).text == "Busy" }
        // Idling the main looper for 1300 ms lets the screen's delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300))
        waitUntil("the screen closed") { home.videoScreen() == null }
    }

    @Test
    fun annCancelsARingingVideoCall() {
        val (home, callId) = annVideoCallsBob()
        home.videoView<View>(R.id.videoCallingModalCancelButton).performClick()
        waitUntil("the call cancelled on the server") { backend.calls.getValue(callId)["status"] == "cancelled" }
        // As with ending, the screen may already be gone, so either no view or the cancelled text
        // ends the wait.
        waitUntil("\"Call cancelled\"") { home.videoScreen()?.view == null || home.videoView<TextView>(R.id.videoCallingModalStatus).text == "Call cancelled" }
    }

    @Test
    fun theCameraPreviewTestOpensFromTheCameraRowAndSaysWhyItCannotShow() {
        annWithContacts()
        val home = openHome()
        home.click(R.id.currentUserPanel)
        waitUntil("the account screen") { home.findViewById<View>(R.id.cameraPermissionSwitch) != null }
        // A long click on the camera permission switch opens the preview test.
        home.findViewById<View>(R.id.cameraPermissionSwitch).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The preview asks for the camera and the microphone; Ann says no.
        val request = shadowOf(home).lastRequestedPermission
        // The request lists the camera first, then the microphone.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Feeds a denial for both permissions straight into the activity's result callback.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        // The preview is the latest dialog, and its status line gives the reason it cannot show.
        val status = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.cameraTestStatusText)
        assertEquals("Camera permission denied", status.text.toString())
    }
}
