package com.dravelix.app.ui.call

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CallJobsTest : AppTest() {

    private fun MainActivity.callScreen() = supportFragmentManager.findFragmentByTag("call_screen") as? CallScreenFragment

    private fun MainActivity.callView(id: Int): View? = callScreen()?.view?.findViewById(id)

    /** Ann's call to Bob from his chat, ringing on the stand-in. */
    private fun annCallsBob(): Pair<MainActivity, String> {
        annWithContacts("Bob")
        // Ann's phone lets the app use the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatCallButton)
        waitUntil("the call screen") { home.callScreen()?.view != null }
        val callId = backend.calls.values.single()["id"] as String
        return home to callId
    }

    @Test
    fun aPlacedCallRingsIsAcceptedAndEndsBackInTheChat() {
        val (home, callId) = annCallsBob()
        assertEquals("Bob", (home.callView(R.id.callCallingModalName) as TextView).text)
        assertEquals("incoming_call", backend.sentPushes.single { it["to"] == "bob@example.com" }["type"])

        request("POST", "/api/call/$callId/accept", "{}", "bob@example.com")
        waitUntil("the connected card") { home.callView(R.id.callConnectedContent)?.visibility == View.VISIBLE }
        request("POST", "/api/call/$callId/end", "{}", "bob@example.com")
        waitUntil("the ended state") { (home.callView(R.id.statusText) as TextView).text == "Call ended" }
        // The ended state shows for 1.2 s before the app goes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        waitUntil("back in the chat with Bob") { home.callScreen() == null && home.findViewById<TextView>(R.id.chatPeerName)?.text == "Bob" }
    }
}
