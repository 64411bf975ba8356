package com.dravelix.app.transport

import com.dravelix.app.AppTest
import org.junit.Test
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
}
