/*
 * Robolectric tests cover the location screen opened from a chat. For a contact who shares their
 * location, it shows their last fix as a marker, today's fixes as a route, the free plan's notice,
 * and a reload that asks for a fresh position. For a contact who shares nothing, it shows the
 * not-authorised view. Both views lead back to the chat.
 */
package com.dravelix.app.ui.location

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant

class LocationScreenJobsTest : AppTest() {

    /** Ann's chat with [name], opened from her home list. */
    private fun openChat(name: String): MainActivity = openHome().apply { openChatWith(name) }

    @Test
    fun thePeersLastFixAndTodaysRouteShowOnTheMapAndAFreshOneIsAskedFor() {
        annWithContacts("Bob")
        backend.locationAccess["bob@example.com>ann@example.com"] = Instant.now().plusSeconds(3600)
        // Both fixes are from today: the route joins them in order, and the marker sits at the
        // later one.
        backend.locations["bob@example.com"] = mutableListOf(listOf(backend.stamp(), 52.50, 13.40), listOf(backend.stamp(), 52.52, 13.405))
        val home = openChat("Bob")
        home.click(R.id.chatLocationButton)
        waitUntil("Bob's position") { home.findViewById<TextView>(R.id.locationScreenUpdatedText)?.visibility == View.VISIBLE }
        assertEquals("Bob", home.findViewById<TextView>(R.id.locationScreenTitle).text)
        var map: GoogleMap? = null
        // The map arrives through a callback and is captured once it is ready.
        home.findViewById<MapView>(R.id.locationScreenMapView).getMapAsync { map = it }
        // The map comes asynchronously: a fix that arrived before it is drawn at the next poll.
        waitUntil("his marker and route") {
            // Each check first advances the main looper by a second, so pending map updates run
            // before the markers and polylines are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            map?.markers?.any { it.position == LatLng(52.52, 13.405) && it.title == "Bob" } == true && map!!.polylines.isNotEmpty()
        }
        assertEquals(listOf(LatLng(52.50, 13.40), LatLng(52.52, 13.405)), map!!.polylines.single().points)
        // A FREE account sees today's route only, and is told so.
        assertEquals("Free: the current day only", home.findViewById<TextView>(R.id.locationScreenPlanNotice).text)

        home.click(R.id.locationScreenReloadButton)
        waitUntil("the request for a fresh position") { ShadowToast.getTextOfLatestToast() == "Asking Bob for a fresh position..." }

        home.click(R.id.locationScreenBackButton)
        // Back returns to the same chat, with the contact's name in its header.
        assertEquals("Bob", home.findViewById<TextView>(R.id.chatPeerName).text)
    }

    @Test
    fun aContactWhoSharesNothingShowsTheNotAuthorisedView() {
        // This contact has no location access entry, so nothing is shared with the user.
        annWithContacts("Carl")
        val home = openChat("Carl")
        home.click(R.id.chatLocationButton)
        waitUntil("the not-authorised view") { home.findViewById<View>(R.id.locationScreenNotAuthorizedContainer)?.visibility == View.VISIBLE }
        home.click(R.id.locationScreenNotAuthorizedBackButton)
        assertTrue(home.findViewById<TextView>(R.id.chatPeerName).text == "Carl")
    }
}
