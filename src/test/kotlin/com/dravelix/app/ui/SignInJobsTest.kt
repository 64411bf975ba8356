/*
 * Covers the sign-in side of MainActivity: the login screen on start, registration and its
 * refusals, login with the stored session and the phone line, the password-reset dialog, crash
 * recording and the config-change flag. Tests act through view ids and check toasts, the fragment
 * in the container, and the users or resets the backend stored. Answers that come from the server
 * are awaited with waitForToast. Local validation toasts are read right after the click.
 */
package com.dravelix.app.ui

import android.app.AlertDialog
import android.content.res.Configuration
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.CrashRecorder
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.telephony.TelnyxLine
import com.dravelix.app.ui.auth.LoginFragment
import com.dravelix.app.ui.auth.RegisterFragment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SignInJobsTest : AppTest() {

    /**
     * The fragment in the container shows which screen is open.
     */
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @Test
    fun startShowsTheLoginScreen() {
        val activity = launch()
        assertTrue(activity.screen() is LoginFragment)
        assertEquals("Log in", activity.findViewById<Button>(R.id.loginButton).text.toString())
        assertEquals("Email", activity.findViewById<EditText>(R.id.emailInput).hint.toString())
        assertEquals("Forgot password?", activity.findViewById<TextView>(R.id.forgotPasswordLink).text.toString())
    }

    /**
     * confirm defaults to password, so only the mismatch case passes it.
     */
    private fun MainActivity.register(name: String, email: String, password: String, confirm: String = password) {
        type(R.id.displayNameInput, name)
        type(R.id.emailInput, email)
        type(R.id.passwordInput, password)
        type(R.id.confirmPasswordInput, confirm)
        click(R.id.createAccountButton)
    }

    @Test
    fun registerCreatesTwoAccountsFromTheLoginScreensLink() {
        val activity = launch()
        for ((name, email) in listOf("Ann" to "ann@example.com", "Bob" to "bob@example.com")) {
            activity.click(R.id.registerLink)
            assertTrue(activity.screen() is RegisterFragment)
            activity.register(name, email, "secret-$name")
            // A successful registration returns to the login screen, so the next loop turn starts
            // again from its register link.
            waitUntil("back on the login screen") { activity.screen() is LoginFragment }
        }
        assertEquals("Account created. Activate it from the link we emailed you, then log in.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Ann", "Bob"), backend.users.values.map { it.displayName }.sorted())
        // The backend keeps the password as it was typed, secret- followed by the name.
        assertEquals("secret-Bob", backend.userByEmail("bob@example.com")!!.password)
    }

    @Test
    fun registerRefusesAnEmptyFieldAMismatchAndATakenEmail() {
        signUp("ann@example.com", "secret", "Ann")
        val activity = launch()
        activity.click(R.id.registerLink)
        activity.register("", "cy@example.com", "pw")
        // Read with no wait: this refusal comes before any request to the server.
        assertEquals("All fields are required", ShadowToast.getTextOfLatestToast())
        activity.register("Cy", "cy@example.com", "pw", "pw2")
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())
        activity.register("Ann", "ann@example.com", "pw")
        // A taken email is refused by the server, hence the wait. The user count stays at one and
        // the register screen stays open.
        waitForToast("This email is already registered")
        assertEquals(1, backend.users.size)
        assertTrue(activity.screen() is RegisterFragment)
    }

    @Test
    fun loginStoresTheSessionAndLogsThePhoneLineIn() {
        signUp("ann@example.com", "secret", "Ann")
        // The email is given with spaces around it, yet the stored id and email come back without
        // them.
        launch().logIn(" ann@example.com ", "secret")
        val session = SessionManager(app)
        waitUntil("a stored session") { session.getAuthToken() != null }
        assertEquals("ann@example.com", session.getCurrentUserId())
        assertEquals("Ann", session.getCurrentUserName())
        assertEquals("ann@example.com", session.getCurrentUserEmail())
        // awaitReady suspends, so runBlocking holds the test until the line reports whether it is
        // ready.
        assertTrue(runBlocking { TelnyxLine.awaitReady() })
        assertTrue(backend.userByEmail("ann@example.com")!!.sipUsername != null)
    }

    @Test
    fun loginShowsTheServersMessageOrAsksForBothFields() {
        signUp("ann@example.com", "secret", "Ann")
        val activity = launch()
        activity.logIn("ann@example.com", "")
        assertEquals("Email and password are required", ShadowToast.getTextOfLatestToast())
        activity.logIn("ann@example.com", "wrong")
        waitForToast("Invalid email or password")
        // A wrong password stores no token and leaves the login screen in place.
        assertNull(SessionManager(app).getAuthToken())
        assertTrue(activity.screen() is LoginFragment)
    }

    @Test
    fun forgotPasswordSendsTheEmailToTheServer() {
        val activity = launch()
        activity.type(R.id.emailInput, "ann@example.com")
        activity.click(R.id.forgotPasswordLink)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("If that email is registered, a reset link is on its way.")
        // The reset request carries the email typed into the login field, not one entered in the
        // dialog.
        assertEquals(listOf("ann@example.com"), backend.passwordResets)
    }

    @Test
    fun anUncaughtCrashLandsInTheCrashFileWithTheBreadcrumbs() {
        launch()
        CrashRecorder.note("opened the login screen")
        val main = Thread.currentThread()
        // Calling the installed handler directly writes the crash file without an exception being
        // thrown on the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(main, IllegalStateException("boom"))
        val text = File(app.filesDir, "last_crash.txt").readText()
        assertTrue(text, text.contains("thread=${main.name}"))
        assertTrue(text, text.contains("IllegalStateException: boom"))
        // The breadcrumb must come after the last-actions header, not merely appear somewhere in
        // the file.
        assertTrue(text, text.indexOf("opened the login screen") > text.indexOf("--- last actions ---"))
    }

    @Test
    fun tapsRightAfterARotationCountAsRecentConfigChange() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(MainActivity.recentConfigChange())
        // A copy of the current configuration with only the orientation changed takes the activity
        // through a configuration change.
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        // The flag is read straight after the change, with no wait, so a tap made at that moment
        // counts as recent.
        assertTrue(MainActivity.recentConfigChange())
    }
}
