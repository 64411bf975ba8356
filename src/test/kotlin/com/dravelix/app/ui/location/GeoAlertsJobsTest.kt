/*
 * Robolectric tests cover the geo alerts screen, reached from a chat with a contact who shares
 * their location. They place an alert by tapping the map, change its radius and delete it, hit the
 * free plan's one-alert limit, save the alert tone, and draw a chosen day's route. openGeoAlerts
 * seeds the backend, opens the screen and captures its GoogleMap from the map view's async
 * callback. placeAlert then runs the button and map steps in the order the screen needs them.
 */
package com.dravelix.app.ui.location

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.Instant

class GeoAlertsJobsTest : AppTest() {

    /** Ann's geo alerts on Bob, who shares his location with her, opened from their chat; the screen's map. */
    private fun openGeoAlerts(): Pair<MainActivity, GoogleMap> {
        annWithContacts("Bob")
        // Location access is keyed as sharer>viewer and expires an hour from now, so it stays
        // valid for the whole test.
        backend.locationAccess["bob@example.com>ann@example.com"] = Instant.now().plusSeconds(3600)
        // Each fix is a list of a timestamp, a latitude and a longitude.
        backend.locations["bob@example.com"] = mutableListOf(listOf(backend.stamp(), 52.52, 13.405))
        // The geo alerts need a balance: paid by the test alone.
        backend.balances["ann@example.com"] = 500
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatGeoAlertsButton)
        waitUntil("the geo alerts screen") { home.findViewById<TextView>(R.id.geoAlertsTitle)?.text == "Geo Alerts – Bob" }
        var map: GoogleMap? = null
        // getMapAsync delivers the map through a callback, so it is stored and waited for before
        // use.
        home.findViewById<MapView>(R.id.geoAlertsMapView).getMapAsync { map = it }
        waitUntil("the map") { map != null }
        return home to map!!
    }

    /** Fix new place → tap the map → Approve → radius → Set. */
    private fun MainActivity.placeAlert(map: GoogleMap, at: LatLng, radius: String) {
        click(R.id.geoAlertsFixPlaceButton)
        map.clickMap(at)
        click(R.id.geoAlertsApproveButton)
        type(R.id.geoAlertsCreateRadiusInput, radius)
        click(R.id.geoAlertsCreateSetButton)
    }

    private fun MainActivity.rows(): LinearLayout = findViewById(R.id.geoAlertsList)

    @Test
    fun anAlertIsPlacedOnTheMapItsRadiusChangedAndItIsDeleted() {
        val (home, map) = openGeoAlerts()
        home.placeAlert(map, LatLng(52.50, 13.40), "200")
        // Each alert keeps its radii as a list of maps; the one radius typed is stored as
        // radiusMeters 200.
        waitUntil("the alert on the server") { backend.geoAlerts.values.singleOrNull()?.radii?.single()?.get("radiusMeters") == 200 }
        val alert = backend.geoAlerts.values.single()
        // The alert is named after the contact and placed at the tapped coordinates.
        assertEquals(Triple("Bob", 52.50, 13.40), Triple(alert.name, alert.latitude, alert.longitude))
        waitUntil("its row") { home.rows().childCount == 1 }
        // Rows are numbered from 1.
        assertEquals("1. Bob", home.rows().getChildAt(0).findViewById<TextView>(R.id.geoAlertItemName).text)

        home.rows().getChildAt(0).findViewById<View>(R.id.geoAlertItemName).performClick()
        home.rows().getChildAt(0).findViewById<EditText>(R.id.geoAlertItemRadiusInput).setText("350")
        home.rows().getChildAt(0).findViewById<View>(R.id.geoAlertItemUpdateButton).performClick()
        // The update changes the radius on the same alert object rather than creating a second
        // alert.
        waitUntil("the new radius") { alert.radii.single()["radiusMeters"] == 350 }

        home.rows().getChildAt(0).findViewById<View>(R.id.geoAlertItemDeleteButton).performClick()
        waitUntil("the alert deleted") { backend.geoAlerts.isEmpty() && home.rows().childCount == 0 }
    }

    @Test
    fun aSecondAlertOnTheFreePlanOffersTheUpgradeAndTheToneIsSaved() {
        val (home, map) = openGeoAlerts()
        home.placeAlert(map, LatLng(52.50, 13.40), "200")
        waitUntil("the first alert") { backend.geoAlerts.size == 1 && home.rows().childCount == 1 }
        // A second alert on a free account is not created; the upgrade dialog appears instead, and
        // the server still holds one alert.
        home.placeAlert(map, LatLng(52.51, 13.41), "100")
        waitUntil("the upgrade offer") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.premiumUpgradeReasonText) != null }
        assertEquals(1, backend.geoAlerts.size)
        ShadowDialog.getLatestDialog().dismiss()

        home.click(R.id.geoAlertsToneButton)
        val tones = ShadowDialog.getLatestDialog()
        val list = tones.findViewById<LinearLayout>(R.id.geoAlertToneList)
        assertEquals(listOf("Chime", "Phone notification", "Phone alarm"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.toneRowLabel).text.toString() })
        // Row index 2 is Phone alarm, which is saved as tone_3, so the stored name counts from 1.
        list.getChildAt(2).performClick()
        tones.findViewById<View>(R.id.geoAlertToneSaveButton).performClick()
        // The tone is stored per viewer and contact, keyed viewer>contact.
        waitUntil("the tone on the server") { backend.geoAlertTones["ann@example.com>bob@example.com"] == "tone_3" }
    }

    @Test
    fun aChosenDaysRouteIsDrawnOnTheMap() {
        val (home, map) = openGeoAlerts()
        // Instant's ISO text begins with the UTC date, so its first 10 characters give yesterday's
        // date in yyyy-MM-dd form.
        val yesterday = Instant.now().minusSeconds(86_400).toString().take(10)
        // Two fixes are inserted before today's existing fix, giving the contact fixes on two
        // days.
        backend.locations["bob@example.com"]!!.addAll(0, listOf(listOf("${yesterday}T08:00:00.000Z", 52.40, 13.30), listOf("${yesterday}T09:00:00.000Z", 52.41, 13.31)))
        home.click(R.id.geoAlertsSelectDateButton)
        val days = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.selectDateList)
        waitUntil("two days with fixes") { days.childCount == 2 }
        // The second row is expected to be yesterday; only its two fixes form the drawn route,
        // without today's fix.
        days.getChildAt(1).performClick()
        waitUntil("yesterday's route") { map.polylines.singleOrNull()?.points == listOf(LatLng(52.40, 13.30), LatLng(52.41, 13.31)) }
    }
}
