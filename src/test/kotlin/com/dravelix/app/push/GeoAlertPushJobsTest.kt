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
        for (name in listOf("Ann", "Bob")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.access["ann@example.com>bob@example.com"] = true
        backend.access["bob@example.com>ann@example.com"] = true
        backend.locationAccess["bob@example.com>ann@example.com"] = Instant.now().plusSeconds(3600)
        backend.locations["bob@example.com"] = mutableListOf(listOf(backend.stamp(), 52.52, 13.405))
        ShadowSettings.setCanDrawOverlays(true)
        openHome()
        Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("app").setData(mapOf(
                "type" to "geo_alert", "title" to "Bob left Home", "body" to "Bob left Home at 10:02", "toneId" to "tone_3",
                "targetUserId" to "bob@example.com", "contactName" to "Bob",
            )).build(),
        )
        val notifications = app.getSystemService(NotificationManager::class.java)
        val alert = shadowOf(notifications).allNotifications.single()
        assertEquals("Bob left Home", alert.extras.getString("android.title"))
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, notifications.getNotificationChannel(alert.channelId).sound)

        // The host starts the overlay the push asked for; its Track button opens Bob's location.
        val overlayService = Robolectric.buildService(GeoAlertOverlayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(overlayService.getSystemService(WindowManager::class.java)).views.single { it.findViewById<View>(R.id.geoAlertOverlayTitle) != null }
        assertEquals("Bob left Home", overlay.findViewById<TextView>(R.id.geoAlertOverlayTitle).text)
        overlay.findViewById<View>(R.id.geoAlertOverlayTrackButton).performClick()
        val track = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitUntil("Bob's location screen") { track.findViewById<TextView>(R.id.locationScreenTitle)?.text == "Bob" }
        waitUntil("his position") { track.findViewById<View>(R.id.locationScreenUpdatedText).visibility == View.VISIBLE }
    }
}
