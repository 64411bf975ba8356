package com.dravelix.app

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dravelix.app.billing.EntitlementManager
import com.dravelix.app.billing.PlanGate
import com.dravelix.app.data.PresenceManager
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.domain.telephony.TelnyxLine
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.ServerDirectoryStore
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.users.UsersFragment
import com.dravelix.backend.Backend
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** The app as it starts (ConnectorApp, then MainActivity), pointed at a fresh backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var backend: Backend
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        deviceIsOnline(app)
        backend = Backend().start()
        // The app's own server settings: the API's base URL, and the home server of the control route.
        RetrofitClient.configure(null, backend.baseUrl)
        ServerDirectoryStore(app).recordHomeBaseUrlIfAbsent(backend.baseUrl)
    }

    @After
    fun stopBackend() {
        // The app's process-wide parts outlive a test in the same sandbox: end them as a logout does.
        PresenceManager.stop()
        ConnectionTransportManager.stop()
        TelnyxLine.stop()
        // And the phone network's far end, with the calls a test left up.
        com.telnyx.webrtc.sdk.TelnyxClient.calls.clear()
        PlanGate.clear()
        EntitlementManager.clear()
        // The database stays open across tests too: a new test starts with empty tables, as on a fresh install.
        kotlin.concurrent.thread { AppDatabase.getInstance(app).clearAllTables() }.join()
        // So do FileProvider's roots, which hold the first test's files folder: a new process starts without them.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // And MainActivity's last configuration change, which would hold back taps in a later test's fresh clock.
        MainActivity::class.java.getDeclaredField("lastConfigChangeAt").apply { isAccessible = true }.setLong(null, 0L)
        backend.stop()
    }

    protected fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until [condition] holds, while network calls go on in the background. */
    protected fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    protected fun waitForToast(text: String) =
        waitUntil("toast \"$text\" (latest: ${ShadowToast.getTextOfLatestToast()})") {
            ShadowToast.getTextOfLatestToast() == text
        }

    /** Answers the activity's last permission request as the user would, granting or not. */
    protected fun MainActivity.answerPermissions(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Hangs up the call on this phone's screen, if one is up, which stops its media engines: they would go on in a later test. */
    protected fun MainActivity.hangUp() {
        (supportFragmentManager.findFragmentByTag("call_screen") as? com.dravelix.app.ui.call.CallScreenFragment)?.requireView()?.let { screen ->
            screen.findViewById<View>(R.id.endButton).performClick()
            waitUntil("Ann's call ended") { screen.findViewById<TextView>(R.id.statusText).text == "Call ended" }
        }
        (supportFragmentManager.findFragmentByTag("video_call_screen") as? com.dravelix.app.ui.call.VideoCallScreenFragment)?.requireView()?.let { screen ->
            screen.findViewById<View>(R.id.videoEndCallButton).performClick()
            waitUntil("Ann's video call ended") { screen.findViewById<TextView>(R.id.videoStatusText).text == "Call ended" }
        }
    }

    /** The newest ring's notification, as a locked phone starts it (a single-top activity hears it as a new intent): the ring's card. */
    protected fun MainActivity.ringCard(): android.app.Dialog {
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        waitUntil("the ring") { notifications.allNotifications.isNotEmpty() }
        android.app.Activity::class.java.getDeclaredMethod("onNewIntent", android.content.Intent::class.java).apply { isAccessible = true }
            .invoke(this, shadowOf(notifications.allNotifications.last().fullScreenIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        return org.robolectric.shadows.ShadowDialog.getLatestDialog()
    }

    /**
     * A photo of over 8 MB (noise, which JPEG can't shrink) taken with the phone turned: landscape
     * pixels whose EXIF orientation turns them upright.
     */
    protected fun bigTurnedPhoto(name: String): java.io.File {
        val random = java.util.Random(1)
        val image = java.awt.image.BufferedImage(3000, 2000, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 2000) for (x in 0 until 3000) image.setRGB(x, y, random.nextInt())
        val file = java.io.File(app.cacheDir, name)
        val writer = javax.imageio.ImageIO.getImageWritersByFormatName("jpeg").next()
        javax.imageio.ImageIO.createImageOutputStream(file).use { out ->
            writer.output = out
            val best = writer.defaultWriteParam.apply { compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT; compressionQuality = 1f }
            writer.write(null, javax.imageio.IIOImage(image, null, null), best)
        }
        android.media.ExifInterface(file.path).apply { setAttribute(android.media.ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        return file
    }

    /** [sent] is the big turned photo as the app sends it: a JPEG under 8 MB, upright. */
    protected fun assertShrunkAndUpright(sent: ByteArray) {
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), sent.take(2))
        assertTrue("${sent.size} bytes", sent.size < 8 * 1024 * 1024)
        val image = javax.imageio.ImageIO.read(sent.inputStream())
        assertTrue("${image.width}x${image.height}", image.height > image.width)
    }

    protected fun MainActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    protected fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun MainActivity.logIn(email: String, password: String) {
        type(R.id.emailInput, email)
        type(R.id.passwordInput, password)
        click(R.id.loginButton)
    }

    private fun call(method: String, path: String, body: String, token: String?): HttpResponse<String> =
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(backend.baseUrl.trimEnd('/') + path))
                .header("Content-Type", "application/json")
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        )

    /** A session token of [email], from the backend stand-in's login. */
    protected fun tokenOf(email: String, password: String = "secret"): String {
        val login = call("POST", "/api/auth/login", "{\"email\":\"$email\",\"password\":\"$password\"}", null)
        return Regex("\"token\":\"([^\"]+)\"").find(login.body())!!.groupValues[1]
    }

    /** Another user's request to the backend stand-in, as that user's own app would send it. */
    protected fun request(method: String, path: String, body: String, asEmail: String): Int =
        call(method, path, body, tokenOf(asEmail)).statusCode()

    /** Ann's home screen, after her login from the start ([activity], started by the caller when it drives its lifecycle). */
    protected fun openHome(activity: MainActivity = launch()): MainActivity {
        activity.logIn("ann@example.com", "secret")
        waitUntil("the home screen") { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment }
        return activity
    }

    protected fun signUp(email: String, password: String, name: String) {
        backend.users[email] = Backend.User(email, email, password, name, null)
    }

    /** Ann, whose contacts (each allowing the other) are [names], as name@example.com. */
    protected fun annWithContacts(vararg names: String) {
        signUp("ann@example.com", "secret", "Ann")
        for (name in names) {
            val email = "${name.lowercase()}@example.com"
            signUp(email, "secret", name)
            backend.access["ann@example.com>$email"] = true
            backend.access["$email>ann@example.com"] = true
        }
    }

    /** The chat with [name], opened from that contact's row on the home list. */
    protected fun MainActivity.openChatWith(name: String) {
        val row = {
            findViewById<LinearLayout>(R.id.userList)?.let { list ->
                (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.userName)?.text == name }
            }
        }
        waitUntil("$name's row") { row() != null }
        row()!!.performClick()
        waitUntil("the chat with $name") { findViewById<TextView>(R.id.chatPeerName)?.text == name }
    }

    /** Ann's call to Bob from his chat, which Bob accepts through the stand-in; the call's id. */
    protected fun MainActivity.callBobWhoAccepts(): String {
        openChatWith("Bob")
        click(R.id.chatCallButton)
        waitUntil("the call ringing") { backend.calls.isNotEmpty() }
        val callId = backend.calls.values.single()["id"] as String
        // Bob answers once Ann's phone hears the server's events, which tell it the call was accepted.
        waitUntil("Ann's control stream") { backend.streamCount("ann@example.com") > 0 }
        request("POST", "/api/call/$callId/accept", "{}", "bob@example.com")
        return callId
    }

    /** The phone's speech recognition service and the microphone permission. */
    protected fun phoneCanRecogniseSpeech() {
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
    }

    protected fun heard(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) },
    )

    companion object {
        /** The host's network: up, with validated internet access, as on a phone that is online. */
        fun deviceIsOnline(app: Application) {
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }
}
