/*
 * Checks FcmService against a signed-in session. A new token must reach the backend, and
 * incoming-call pushes must ring only for a call the backend still reports as ringing. Each
 * service() call builds a fresh service, so between pushes only app-wide state such as
 * IncomingCallGate carries over.
 */
package com.dravelix.app.push

import android.app.NotificationManager
import com.dravelix.app.AppTest
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushJobsTest : AppTest() {

    /** The push service as its host starts it for a new token or message. */
    private fun service() = Robolectric.buildService(FcmService::class.java).create().get()

    @Test
    fun aNewTokenReachesTheServerForTheSignedInUser() {
        signUp("ann@example.com", "secret", "Ann")
        openHome()
        service().onNewToken("token-2")
        waitUntil("Ann's push token on the server") { backend.pushTokens["ann@example.com"] == "token-2" }
    }

    @Test
    fun anIncomingCallPushRingsOnceAndAStaleOneDoesNot() {
        signUp("ann@example.com", "secret", "Ann")
        openHome()
        backend.calls["c1"] = mapOf("id" to "c1", "callerId" to "bob", "calleeId" to "ann@example.com", "status" to "ringing")
        backend.calls["c2"] = mapOf("id" to "c2", "callerId" to "bob", "calleeId" to "ann@example.com", "status" to "ended")
        fun push(callId: String) = service().onMessageReceived(
            RemoteMessage.Builder("app").setData(mapOf("type" to "incoming_call", "callId" to callId, "callerName" to "Bob")).build(),
        )
        push("c2")
        push("c1")
        // The same call is pushed twice, yet single() below requires exactly one notification.
        push("c1")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil("the ringing notification") { notifications.allNotifications.isNotEmpty() }
        // The stale push gives its claim back once the server says the call is over.
        waitUntil("the ended call's claim given back") { IncomingCallGate.claim("c2") }
        val ringing = notifications.allNotifications.single()
        assertEquals("Bob", ringing.extras.getString("android.text"))
        // A full-screen intent lets the call ring as a full-screen alert, not only as a row in the
        // shade.
        assertNotNull(ringing.fullScreenIntent)
    }
}
