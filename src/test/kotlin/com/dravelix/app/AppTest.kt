package com.dravelix.app

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dravelix.app.domain.telephony.TelnyxLine
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.ui.MainActivity
import com.dravelix.backend.Backend
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app as it starts (ConnectorApp, then MainActivity), pointed at a fresh backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var backend: Backend
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = Backend().start()
        RetrofitClient.configure(null, backend.baseUrl)
    }

    @After
    fun stopBackend() {
        TelnyxLine.stop()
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

    protected fun MainActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    protected fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun signUp(email: String, password: String, name: String) {
        backend.users[email] = Backend.User(email, email, password, name, null)
    }
}
