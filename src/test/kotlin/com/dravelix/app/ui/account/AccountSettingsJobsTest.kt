package com.dravelix.app.ui.account

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.ui.auth.LoginFragment
import com.dravelix.app.ui.users.UsersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AccountSettingsJobsTest : AppTest() {

    @Test
    fun logOutClearsTheSessionAndThePushTokenAndReturnsToLogin() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        backend.pushTokens["ann@example.com"] = "device-token"
        home.click(R.id.currentUserPanel)
        home.click(R.id.accountLogoutButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.logoutConfirmButton).performClick()
        waitUntil("the login screen") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LoginFragment }
        assertNull(SessionManager(app).getAuthToken())
        assertFalse(backend.pushTokens.containsKey("ann@example.com"))
    }

    @Test
    fun theHomeInviteButtonCreatesAGuestLinkAndListsIt() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        home.click(R.id.inviteExtButton)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.inviteGuestNameInput).setText("Gus")
        dialog.findViewById<View>(R.id.inviteCreateButton).performClick()
        waitUntil("the invitation on the server") { backend.invitations.size == 1 }
        val invitation = backend.invitations.single()
        assertEquals(6 * 3600L, invitation["accessDurationSeconds"])
        waitUntil("the link") { dialog.findViewById<TextView>(R.id.inviteLinkText).text.toString() == invitation["link"] }
        val history = dialog.findViewById<LinearLayout>(R.id.inviteHistoryList)
        waitUntil("the history row") {
            history.childCount == 1 && history.getChildAt(0).findViewById<TextView>(R.id.invitationRowTitle).text.toString() == "Gus"
        }
    }

    @Test
    fun theProfileFormSavesNameAndLanguageAndReturnsHome() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        home.click(R.id.currentUserPanel)
        val languages = home.findViewById<Spinner>(R.id.accountLanguageSpinner)
        waitUntil("the languages") { languages.count > 1 }
        home.type(R.id.accountNameInput, "Annie")
        languages.setSelection((0 until languages.count).first { languages.getItemAtPosition(it).toString().contains("German") })
        home.click(R.id.accountSaveButton)
        waitUntil("the home screen") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment }
        val ann = backend.users["ann@example.com"]!!
        assertEquals("Annie" to "de", ann.displayName to ann.languageCode)
        assertEquals("de", SessionManager(app).myLanguageCode)
    }

    @Test
    fun aiSettingsOpenFromAccountSettingsAndSaveBackToIt() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        home.click(R.id.currentUserPanel)
        home.click(R.id.openAiSettingsButton)
        val voices = home.findViewById<Spinner>(R.id.aiVoiceSpinner)
        waitUntil("the server's voices") { voices.count == 2 }
        home.type(R.id.aiInstructionsEditText, "Translate politely")
        home.click(R.id.aiSettingsSaveButton)
        waitUntil("back on account settings") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is AccountSettingsFragment }
        assertEquals("Translate politely", backend.aiSettings["ann@example.com"]!!.get("instructions").asString)
    }
}
