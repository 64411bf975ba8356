/*
 * Follows one geo alert from the backend to the phone. Ann's alert on Bob's home and its tone are
 * set by direct requests. Two location reports from Bob, the first at the point and the second
 * 0.01 degrees of latitude further north, make the backend send a reached push and a left push.
 * The last push is handed to FcmService. The test then checks the notification's title and its
 * channel's sound, and that tapping the notification opens Bob's location screen. It also checks
 * that the overlay service the push started shows the alert and that its Track button opens the
 * same screen with a position.
 */
package com.dravelix.app.push

import android.app.NotificationManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Instant

class GeoAlertPushJobsTest : AppTest() {

    @Test
    fun aGeoAlertPushRingsWithItsToneAndItsOverlayTracksTheContact() {
        annWithContacts("Bob")
        // An access grant between Bob and Ann that runs for an hour from now, and one stored fix
        // for Bob at the alert's point.
        backend.locationAccess["bob@example.com>ann@example.com"] = Instant.now().plusSeconds(3600)
        backend.locations["bob@example.com"] = mutableListOf(listOf(backend.stamp(), 52.52, 13.405))
        // Allows drawing over other apps, which the overlay service later checked here needs.
        ShadowSettings.setCanDrawOverlays(true)
        openHome()
        // Ann's alert on Bob's home, with the alarm tone; Bob's phone then reports a fix away from it.
        request("POST", "/api/geo-alerts", "{\"targetUserId\":\"bob@example.com\",\"name\":\"Home\",\"latitude\":52.52,\"longitude\":13.405,\"radiiMeters\":[200],\"approachingWindowSeconds\":0}", "ann@example.com")
        request("PUT", "/api/geo-alerts/tone/bob@example.com", "{\"toneId\":\"tone_3\"}", "ann@example.com")
        request("POST", "/api/locations", "{\"latitude\":52.52,\"longitude\":13.405}", "bob@example.com")
        // 0.01 degrees of latitude is about 1.1 km, far outside the 200 m radius, so this report
        // produces the leave push.
        request("POST", "/api/locations", "{\"latitude\":52.53,\"longitude\":13.405}", "bob@example.com")
        // The last push, with its to field removed, is the data the app receives next.
        assertEquals(listOf("Bob reached Home", "Bob left Home"), backend.sentPushes.map { it["title"] })
        // The Firebase host hands the last push to the app's service.
        Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("app").setData(backend.sentPushes.last() - "to").build(),
        )
        val notifications = app.getSystemService(NotificationManager::class.java)
        val alert = shadowOf(notifications).allNotifications.single()
        assertEquals("Bob left Home", alert.extras.getString("android.title"))
        // The sound is a property of the channel, so it is read from the channel the alert was
        // posted on.
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, notifications.getNotificationChannel(alert.channelId).sound)
        // Its tap, the only way in without draw-over-apps, opens Bob's location.
        val tapped = Robolectric.buildActivity(MainActivity::class.java, shadowOf(alert.contentIntent).savedIntent).setup().get()
        waitUntil("Bob's location screen from the tap") { tapped.findViewById<TextView>(R.id.locationScreenTitle)?.text == "Bob" }

        // The host starts the overlay the push asked for; its Track button opens Bob's location.
        val overlayService = Robolectric.buildService(GeoAlertOverlayService::class.java,
            generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == GeoAlertOverlayService::class.java.name }).create().startCommand(0, 1).get()
        // The service intent is picked by class from the queued started services, which skips any
        // others queued before it. The window manager may hold several views, so the overlay is
        // the one that has the alert title.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(overlayService.getSystemService(WindowManager::class.java)).views.single { it.findViewById<View>(R.id.geoAlertOverlayTitle) != null }
        assertEquals("Bob left Home", overlay.findViewById<TextView>(R.id.geoAlertOverlayTitle).text)
        overlay.findViewById<View>(R.id.geoAlertOverlayTrackButton).performClick()
        val track = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitUntil("Bob's location screen") { track.findViewById<TextView>(R.id.locationScreenTitle)?.text == "Bob" }
        // The updated text becomes visible only once Bob's stored position has loaded.
        waitUntil("his position") { track.findViewById<View>(R.id.locationScreenUpdatedText).visibility == View.VISIBLE }
    }
}
