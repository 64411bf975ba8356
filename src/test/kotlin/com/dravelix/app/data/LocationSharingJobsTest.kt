package com.dravelix.app.data

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.dravelix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LocationSharingJobsTest : AppTest() {

    /** A fix from the phone's GPS, as Robolectric's location manager hands it to its listeners. */
    private fun gpsFix(latitude: Double, longitude: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
        },
    )

    /** The service start the app asked for, handed to the service as the host would. */
    private fun nextServiceStart(): Intent {
        val intent = shadowOf(app).nextStartedService
        assertEquals(LocationForegroundService::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun aSignedInPhoneWithThePermissionSharesItsFixesAndAnswersARefreshRequest() {
        signUp("ann@example.com", "secret", "Ann")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openHome()
        // The session's presence starts the sharing service.
        val service = Robolectric.buildService(LocationForegroundService::class.java, nextServiceStart()).create().startCommand(0, 1)
        gpsFix(52.52, 13.405)
        waitUntil("the fix on the server") { backend.locations["ann@example.com"]?.map { it[1] } == listOf(52.52) }

        // Someone asks for a fresh fix: the control stream's request reaches the running service.
        backend.push("ann@example.com", "location-refresh-requested", mapOf("requestedBy" to "bob@example.com"))
        waitUntil("the refresh request") { shadowOf(app).peekNextStartedService() != null }
        service.withIntent(nextServiceStart()).startCommand(0, 2)
        gpsFix(52.53, 13.41)
        waitUntil("the fresh fix") { backend.locations["ann@example.com"]!!.map { it[1] }.contains(52.53) }
    }
}
