package com.dravelix.app.data

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import com.dravelix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoNrBuilder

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

    @Test
    fun theRadioSnapshotSentWithAFixKeepsA5gCellIdentityBeyond32Bits() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A registered 5G cell: its 36-bit identity does not fit an Int.
        val nci = 0x9_1234_5678L
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(CellInfoNrBuilder.newBuilder()
            .setRegistered(true).setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(nci).setMcc("262").setMnc("01").build()).build()))
        val cell = RadioSnapshotProvider.capture(app)!!.cell!!
        assertEquals(listOf(262, 1, nci, "nr"), listOf(cell.mcc, cell.mnc, cell.cid, cell.radio))
    }

    /** The interval of the fix requests the service has running on the GPS provider now. */
    private fun gpsInterval() =
        shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis

    @Test
    fun aNoTrustSignalAsksForFixesEveryTenSecondsUntilTrustIsBack() {
        signUp("ann@example.com", "secret", "Ann")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openHome()
        val service = Robolectric.buildService(LocationForegroundService::class.java, nextServiceStart()).create().startCommand(0, 1)
        gpsFix(52.52, 13.405)
        // A phone at rest asks for a fix about once a minute.
        waitUntil("the stationary cadence") { gpsInterval() == 55_000L }

        backend.push("ann@example.com", "location-trust-status", mapOf("status" to "NO_TRUST"))
        waitUntil("the no-trust signal") { shadowOf(app).peekNextStartedService() != null }
        service.withIntent(nextServiceStart()).startCommand(0, 2)
        assertEquals(10_000L, gpsInterval())

        backend.push("ann@example.com", "location-trust-status", mapOf("status" to "TRUSTED"))
        waitUntil("the trust signal") { shadowOf(app).peekNextStartedService() != null }
        service.withIntent(nextServiceStart()).startCommand(0, 3)
        assertEquals(55_000L, gpsInterval())
    }
}
