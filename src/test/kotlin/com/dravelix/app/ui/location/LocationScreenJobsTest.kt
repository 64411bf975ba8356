package com.dravelix.app.ui.location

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
import org.robolectric.shadows.ShadowToast
import java.time.Instant

class LocationScreenJobsTest : AppTest() {

    /** Ann's chat with [name], opened from her home list. */
    private fun openChat(name: String): MainActivity {
        val home = openHome()
        val list = { home.findViewById<LinearLayout>(R.id.userList) }
        waitUntil("$name's row") { list()?.let { l -> (0 until l.childCount).any { l.getChildAt(it).findViewById<TextView>(R.id.userName)?.text == name } } == true }
        (0 until list().childCount).map { list().getChildAt(it) }.first { it.findViewById<TextView>(R.id.userName)?.text == name }.performClick()
        waitUntil("the chat with $name") { home.findViewById<TextView>(R.id.chatPeerName)?.text == name }
        return home
    }

    private fun contacts(vararg names: String) {
        signUp("ann@example.com", "secret", "Ann")
        for (name in names) {
            val email = "${name.lowercase()}@example.com"
            signUp(email, "secret", name)
            backend.access["ann@example.com>$email"] = true
            backend.access["$email>ann@example.com"] = true
        }
    }

    @Test
    fun thePeersLastFixAndTodaysRouteShowOnTheMapAndAFreshOneIsAskedFor() {
        contacts("Bob")
        backend.locationAccess["bob@example.com>ann@example.com"] = Instant.now().plusSeconds(3600)
        backend.locations["bob@example.com"] = mutableListOf(listOf(backend.stamp(), 52.50, 13.40), listOf(backend.stamp(), 52.52, 13.405))
        val home = openChat("Bob")
        home.click(R.id.chatLocationButton)
        waitUntil("Bob's position") { home.findViewById<TextView>(R.id.locationScreenUpdatedText)?.visibility == View.VISIBLE }
        assertEquals("Bob", home.findViewById<TextView>(R.id.locationScreenTitle).text)
        var map: GoogleMap? = null
        home.findViewById<MapView>(R.id.locationScreenMapView).getMapAsync { map = it }
        waitUntil("his marker and route") { map?.markers?.any { it.position == LatLng(52.52, 13.405) && it.title == "Bob" } == true && map!!.polylines.isNotEmpty() }
        assertEquals(listOf(LatLng(52.50, 13.40), LatLng(52.52, 13.405)), map!!.polylines.single().points)
        // A FREE account sees today's route only, and is told so.
        assertEquals("Free: the current day only", home.findViewById<TextView>(R.id.locationScreenPlanNotice).text)

        home.click(R.id.locationScreenReloadButton)
        waitUntil("the request for a fresh position") { ShadowToast.getTextOfLatestToast() == "Asking Bob for a fresh position..." }

        home.click(R.id.locationScreenBackButton)
        assertEquals("Bob", home.findViewById<TextView>(R.id.chatPeerName).text)
    }

    @Test
    fun aContactWhoSharesNothingShowsTheNotAuthorisedView() {
        contacts("Carl")
        val home = openChat("Carl")
        home.click(R.id.chatLocationButton)
        waitUntil("the not-authorised view") { home.findViewById<View>(R.id.locationScreenNotAuthorizedContainer)?.visibility == View.VISIBLE }
        home.click(R.id.locationScreenNotAuthorizedBackButton)
        assertTrue(home.findViewById<TextView>(R.id.chatPeerName).text == "Carl")
    }
}
