package com.dravelix.app.transport

import android.os.Looper
import com.dravelix.app.AppTest
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class ControlRouteTest : AppTest() {

    @Test
    fun aSessionOpensTheControlStreamAndItsEventsReachTheApp() {
        signUp("ann@example.com", "secret", "Ann")
        launch().logIn("ann@example.com", "secret")
        waitUntil("the control stream of the signed-in user") { backend.streamCount("ann@example.com") > 0 }
        val received = CopyOnWriteArrayList<String>()
        ConnectionTransportManager.addControlListener { name, data -> received += "$name $data" }
        backend.push("ann@example.com", "activity", mapOf("peerId" to "bob"))
        // A new listener first hears the last event the route saw (of an earlier session, here).
        waitUntil("the pushed event") { received.contains("activity {\"peerId\":\"bob\"}") }
    }

    @Test
    fun aSessionThatEndsBeforeItsFirstRouteIsChosenKeepsNoRoute() {
        signUp("ann@example.com", "secret", "Ann")
        val home = launch().apply { logIn("ann@example.com", "secret") }
        waitUntil("the control route of the signed-in user") { ConnectionTransportManager.currentControlRouteId() != null }
        // Signed out; then a session starts its route walk and ends before the walk has chosen a route.
        home.showLoginScreen()
        home.showUsersScreen()
        home.showLoginScreen()
        // For two seconds after it, while the app goes on with its work, no route is taken up.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
            assertNull(ConnectionTransportManager.currentControlRouteId())
        }
    }
}
