/*
 * Drives the account-settings, invitation, profile, ringtone, permission, phone-check, location
 * and local-voice screens through MainActivity under Robolectric, with views found by their ids.
 * Each test creates Ann's account before any screen is opened, acts on the views, and then waits
 * for the matching record in the test backend or a change in a view. That backend records users,
 * uploads, invitations, push tokens and location grants, and the assertions read these records
 * directly. The inviteGuest, openSettings and picked helpers hold the steps that several tests
 * share. picked has to come straight after the tap that launched a picker, because it answers the
 * activity that tap started.
 */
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
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import com.dravelix.app.push.RingtoneCache
import com.dravelix.app.ui.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The test base supplies the app, backend, signUp, openHome, waitUntil and the click and type
 * helpers that every test below relies on.
 */
class AccountSettingsJobsTest : AppTest() {

    @Test
    fun logOutClearsTheSessionAndThePushTokenAndReturnsToLogin() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        // The token is placed after the home screen opens, so logging out has a stored token to
        // remove, and the last assertion checks that it is gone.
        backend.pushTokens["ann@example.com"] = "device-token"
        home.click(R.id.currentUserPanel)
        home.click(R.id.accountLogoutButton)
        // The latest dialog is the confirmation that the logout button opened, and the real logout
        // runs only from its confirm button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.logoutConfirmButton).performClick()
        // Logging out is finished once the fragment container holds LoginFragment, and only then
        // are the session and token checked.
        waitUntil("the login screen") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LoginFragment }
        assertNull(SessionManager(app).getAuthToken())
        assertFalse(backend.pushTokens.containsKey("ann@example.com"))
    }

    /** The home screen's invite button, and a link asked for [guest]; the invite dialog. */
    private fun MainActivity.inviteGuest(guest: String): android.app.Dialog {
        click(R.id.inviteExtButton)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.inviteGuestNameInput).setText(guest)
        dialog.findViewById<View>(R.id.inviteCreateButton).performClick()
        return dialog
    }

    @Test
    fun theHomeInviteButtonCreatesAGuestLinkAndListsIt() {
        signUp("ann@example.com", "secret", "Ann")
        val dialog = openHome().inviteGuest("Gus")
        waitUntil("the invitation on the server") { backend.invitations.size == 1 }
        val invitation = backend.invitations.single()
        // 6 * 3600 = 21600 seconds, the six hours that an invitation is given when the test picks
        // no duration.
        assertEquals(6 * 3600L, invitation["accessDurationSeconds"])
        // The dialog must show exactly the link that the backend stored for this invitation.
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
        // The spinner fills only after an asynchronous load, so a selection made earlier would
        // find only the first entry.
        waitUntil("the languages") { languages.count > 1 }
        home.type(R.id.accountNameInput, "Annie")
        // The first entry whose label contains German is picked, and first() throws if no such
        // entry exists.
        languages.setSelection((0 until languages.count).first { languages.getItemAtPosition(it).toString().contains("German") })
        home.click(R.id.accountSaveButton)
        waitUntil("the home screen") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment }
        val ann = backend.users["ann@example.com"]!!
        // The German label has to reach the server as the code de, and the same code must also be
        // kept locally in SessionManager.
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
        // The voice list comes from the server, which offers two voices, so a count of two shows
        // the load has finished.
        waitUntil("the server's voices") { voices.count == 2 }
        home.type(R.id.aiInstructionsEditText, "Translate politely")
        home.click(R.id.aiSettingsSaveButton)
        // Saving the AI settings returns to the account settings rather than to home.
        waitUntil("back on account settings") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is AccountSettingsFragment }
        val saved = backend.aiSettings["ann@example.com"]!!
        assertEquals("Translate politely", saved.get("instructions").asString)
        // The sliders left alone keep the stored 500 ms cutoff and 300 ms padding.
        assertEquals(500 to 300, saved.get("silenceDurationMs").asInt to saved.get("prefixPaddingMs").asInt)
    }

    @Test
    fun theTranslationPickedIsKeptForTheNextVisit() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openSettings()
        val selector = { home.findViewById<TextView>(R.id.translationEngineSelector)?.text?.toString() }
        // The selector starts at 3 Fast, and each tap moves it to the next engine.
        waitUntil("the translation selector") { selector() == "3 Fast" }
        home.click(R.id.translationEngineSelector)
        // Each tap's save is a request of its own: the next tap comes once this one is saved.
        waitUntil("ChatGPT saved") { backend.users["ann@example.com"]!!.translationEngine == "openai" }
        home.click(R.id.translationEngineSelector)
        // The label changes at once on the tap, even before the save reaches the server.
        assertEquals("2 Gemini", selector())
        waitUntil("Gemini saved") { backend.users["ann@example.com"]!!.translationEngine == "gemini" }
        // Closing and reopening the account screen reloads the engine, so the label it shows comes
        // from the stored choice.
        home.click(R.id.accountCloseButton)
        home.click(R.id.currentUserPanel)
        waitUntil("Gemini again (shown: ${selector()})") { selector() == "2 Gemini" }
    }

    /** Ann's account settings, opened from the home screen's current-user panel. */
    private fun openSettings(): MainActivity {
        val home = openHome()
        home.click(R.id.currentUserPanel)
        // The logout button exists only once the account screen is inflated, so its presence shows
        // the screen is ready.
        waitUntil("the account screen") { home.findViewById<View>(R.id.accountLogoutButton) != null }
        return home
    }

    /** Hands the file picker's (or the camera's) answer to the activity that asked. */
    private fun MainActivity.picked(file: File) {
        // This is null if no activity was started for a result, in which case the next line fails.
        // It therefore has to follow the tap that opened the picker.
        val picker = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aGalleryPhotoBecomesTheAvatarHereAndOnTheHomePanel() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openSettings()
        home.click(R.id.accountChangePhotoButton)
        // Index 1 is the second item in the change-photo chooser, which leads to the picker
        // answered below.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        // The photo is a real 32 by 32 PNG, written so that the app can decode it.
        val photo = File(app.cacheDir, "me.png").also { ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", it) }
        home.picked(photo)
        waitForToast("Photo updated")
        val url = backend.users["ann@example.com"]!!.avatarUrl!!
        // The upload is found by the last path segment of avatarUrl, and its bytes must equal the
        // file's bytes.
        assertTrue(backend.uploads[url.substringAfterLast('/')]!!.contentEquals(photo.readBytes()))
        waitUntil("the new avatar here") { home.findViewById<ImageView>(R.id.accountAvatarImage).drawable != null }
        home.click(R.id.accountCloseButton)
        waitUntil("the new avatar on the home panel") { home.findViewById<ImageView>(R.id.currentUserAvatar)?.drawable != null }
    }

    @Test
    fun ringtonePresetUploadVolumeVibrateAndSpeedReachTheServer() {
        signUp("ann@example.com", "secret", "Ann")
        // The phone plays any sound file it is given.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val home = openSettings()
        val ann = backend.users["ann@example.com"]!!
        home.click(R.id.uploadRingtoneButton)
        // The three bytes are not real audio, so the media info provider set above is what lets
        // the file play.
        home.picked(File(app.cacheDir, "song.mp3").apply { writeBytes(byteArrayOf(7, 7, 7)) })
        waitForToast("Ringtone updated")
        assertTrue(ann.ringtoneUrl!!.startsWith("/uploads/"))
        assertEquals("Custom", home.findViewById<TextView>(R.id.ringtoneStatusText).text)

        val presets = home.findViewById<Spinner>(R.id.ringtonePresetSpinner)
        // The presets load from the server, and there are four of them. Index 2 is Bells, as the
        // next check confirms.
        waitUntil("the presets") { presets.count == 4 }
        presets.setSelection(2)
        waitUntil("Bells chosen and kept on the phone") {
            // A non-null cached file shows that the chosen preset was also downloaded to the
            // phone.
            ann.ringtoneUrl == "/api/ringtones/bells/audio" && RingtoneCache.getCachedFile(app) != null &&
                home.findViewById<TextView>(R.id.ringtoneStatusText).text == "Bells"
        }

        // The switch starts on, so this tap turns vibration off, as the final wait expects.
        home.click(R.id.vibrateOnCallSwitch)
        val volume = home.findViewById<SeekBar>(R.id.ringtoneVolumeSeekBar)
        volume.progress = 40
        // Setting progress alone saves nothing. The save runs from the stop-tracking callback,
        // just as when a finger lifts.
        shadowOf(volume).onSeekBarChangeListener.onStopTrackingTouch(volume)
        home.click(R.id.ttsSpeedSlow)
        // Only the presence of a TTS speed is checked, not its value.
        waitUntil("the settings on the server") { !ann.vibrateOnCall && ann.ringtoneVolumePercent == 40 && ann.ttsSpeed != null }
    }

    @Test
    fun aPermissionSwitchAsksForTheGrantAndTorCallsNeedABalance() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openSettings()
        val camera = home.findViewById<Switch>(R.id.cameraPermissionSwitch)
        assertFalse(camera.isChecked)
        camera.performClick()
        // The switch asks for exactly one permission, the camera.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
        home.answerPermissions(granted = true)
        assertTrue(camera.isChecked)
        // Android lets only the user take a permission back, in the system settings.
        camera.performClick()
        assertTrue(camera.isChecked)
        // The second tap leaves the switch on and opens a dialog whose title names the permission.
        assertEquals("Turn off \"Camera\"", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)

        val tor = home.findViewById<Switch>(R.id.forceTorCallsSwitch)
        // The switch stays off while the top-up offer for the balance is shown.
        tor.performClick()
        waitUntil("the top-up offer") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.topUpBalanceText) != null }
        assertFalse(tor.isChecked)
        assertEquals(View.GONE, home.findViewById<View>(R.id.accountAppUpdateButton).visibility)
    }

    @Test
    fun thePhoneNumberIsApprovedWithTheCodeFromTheServerAfterAWrongOne() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openSettings()
        home.click(R.id.accountPhoneVerifyButton)
        val ask = ShadowDialog.getLatestDialog()
        // Spaces in the typed number are dropped before it is saved, so +1 555 010 0199 is stored
        // as +15550100199.
        ask.findViewById<EditText>(R.id.phoneVerifyInput).setText("+1 555 010 0199")
        ask.findViewById<View>(R.id.phoneVerifyPrimary).performClick()
        val ann = backend.users["ann@example.com"]!!
        // The identity check (!==) makes sure a new code dialog has replaced the number dialog,
        // not just that the code exists.
        waitUntil("the code dialog") { ann.pendingCode != null && ShadowDialog.getLatestDialog() !== ask }
        val codeDialog = ShadowDialog.getLatestDialog()
        codeDialog.findViewById<EditText>(R.id.phoneVerifyInput).setText("0000")
        codeDialog.findViewById<View>(R.id.phoneVerifyPrimary).performClick()
        // The first code is refused, and the error shows in the same dialog, which stays open for
        // a retry.
        waitUntil("the server's refusal") { codeDialog.findViewById<TextView>(R.id.phoneVerifyError).text == "The code is not correct" }
        // The code the backend is waiting for is read directly, as if it had come by SMS.
        codeDialog.findViewById<EditText>(R.id.phoneVerifyInput).setText(ann.pendingCode)
        codeDialog.findViewById<View>(R.id.phoneVerifyPrimary).performClick()
        waitForToast("Phone approved")
        assertEquals("+15550100199", ann.verifiedPhone)
        assertEquals("You phone approved !", home.findViewById<TextView>(R.id.accountPhoneVerifyButton).text)
    }

    @Test
    fun locationSharingIsGrantedForADurationStoppedFromTheBannerAndExported() {
        annWithContacts("Bob")
        // A single stored location with a time, latitude and longitude is what the CSV export must
        // return at the end.
        backend.locations["ann@example.com"] = mutableListOf(listOf("2026-12-16T10:00:00.000Z", 52.52, 13.405))
        // All three location permissions are granted in advance, so turning on Bob's switch does
        // not stop at a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val home = openSettings()
        home.click(R.id.locationAccessButton)
        val manager = ShadowDialog.getLatestDialog()
        val rows = manager.findViewById<LinearLayout>(R.id.locationAccessContactsList)
        waitUntil("Bob's row") { rows.childCount == 1 }
        rows.getChildAt(0).findViewById<Switch>(R.id.resultAccessSwitch).performClick()
        // Turning on the switch starts the location foreground service before any duration has
        // been chosen.
        assertEquals("com.dravelix.app.data.LocationForegroundService", shadowOf(app).nextStartedService.component!!.className)
        // Index 0 of the duration list is the one-hour choice that the next wait names.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        // Grants are stored under owner>viewer keys, here Ann sharing with Bob.
        waitUntil("an hour's access for Bob") { backend.locationAccess.containsKey("ann@example.com>bob@example.com") }
        manager.findViewById<View>(R.id.locationAccessCloseButton).performClick()
        val banner = home.findViewById<View>(R.id.accountLocationShareBanner)
        waitUntil("the sharing banner") { banner.visibility == View.VISIBLE }
        // One tap on the banner stops every share, which empties the grants and hides the banner.
        banner.performClick()
        waitForToast("Location sharing stopped")
        assertTrue(backend.locationAccess.isEmpty())
        assertEquals(View.GONE, banner.visibility)

        home.click(R.id.exportLocationsButton)
        // peek leaves the chooser in the queue, so nextStartedActivity below still returns it.
        waitUntil("the share sheet") { shadowOf(home).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps the send intent, and the CSV is read from that intent's stream Uri
        // through the content resolver.
        val csv = app.contentResolver.openInputStream(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!)!!.bufferedReader().readText()
        // The CSV has a header row, one row for the seeded location and a trailing newline.
        assertEquals("recordedAt,latitude,longitude\n2026-12-16T10:00:00.000Z,52.52,13.405\n", csv)
    }

    @Test
    fun anInvitationIsEmailedAChatInvitationHasItsGuestChatAndStatsOpen() {
        signUp("ann@example.com", "secret", "Ann")
        val dialog = openHome().inviteGuest("Gus")
        // The e-mail is sent only once the invitation has a link.
        waitUntil("the link") { dialog.findViewById<TextView>(R.id.inviteLinkText).text.isNotEmpty() }
        dialog.findViewById<EditText>(R.id.inviteEmailInput).setText("gus@example.com")
        dialog.findViewById<View>(R.id.inviteSendEmailButton).performClick()
        waitUntil("the e-mail recorded") { backend.invitationEmails.singleOrNull()?.get("recipientEmail") == "gus@example.com" }
        waitUntil("the waiting note") { dialog.findViewById<TextView>(R.id.inviteEmailStatusText).text.startsWith("Waiting for confirmation from gus@example.com") }

        // The switch turns the next invitation into a chat invitation, whose history row carries
        // the CHAT badge.
        dialog.findViewById<Switch>(R.id.inviteChannelSwitch).performClick()
        dialog.findViewById<EditText>(R.id.inviteGuestNameInput).setText("Cora")
        dialog.findViewById<View>(R.id.inviteCreateButton).performClick()
        val history = dialog.findViewById<LinearLayout>(R.id.inviteHistoryList)
        // row returns the first history row whose title equals the name, or null if there is none.
        fun row(name: String) = (0 until history.childCount).map { history.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.invitationRowTitle).text == name }
        waitUntil("Cora's chat row") { row("Cora")?.findViewById<TextView>(R.id.invitationRowStatusBadge)?.text == "CHAT" }
        row("Cora")!!.performClick()
        val chat = ShadowDialog.getLatestDialog()
        chat.findViewById<EditText>(R.id.invitationChatInput).setText("Welcome, Cora")
        chat.findViewById<View>(R.id.invitationChatSendButton).performClick()
        // The messages of all the guest chats are joined into one list, and exactly one message
        // must be among them.
        waitUntil("the guest chat's message") { backend.invitationMessages.values.flatten().singleOrNull()?.get("messageText") == "Welcome, Cora" }
        chat.findViewById<View>(R.id.invitationChatCloseButton).performClick()

        // After the e-mail, Gus's row may be titled with his address. If no such row is found, the
        // Gus row is used, and either one opens the statistics.
        row("gus@example.com")?.performClick() ?: row("Gus")!!.performClick()
        waitUntil("the statistics") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.callHistoryTitle) != null }
    }

    @Test
    fun anInvitationPastThePlansLimitOffersTheUpgrade() {
        signUp("ann@example.com", "secret", "Ann")
        // Five earlier invitations owned by Ann are added, so the new one goes past the plan's
        // limit.
        repeat(5) { backend.invitations += mapOf("id" to "old$it", "ownerUserId" to "ann@example.com", "guestName" to "Old $it") }
        val dialog = openHome().inviteGuest("Gus")
        waitUntil("the upgrade offer") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiumUpgradeReasonText) != null }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiumUpgradeReasonText).text.startsWith("You have used all the web invites"))
        // The count is still five, so no invitation was created, and the create button stays
        // visible for another try.
        assertEquals(5, backend.invitations.size)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.inviteCreateButton).visibility)
    }

    @Test
    fun theLocalVoiceCheckTellsAnInstalledVoiceFromAMissingOne() {
        signUp("ann@example.com", "secret", "Ann")
        // The phone's text-to-speech engine has an installed German voice, and nothing for Polish.
        val german = java.util.Locale("deu")
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(german)
        org.robolectric.shadows.ShadowTextToSpeech.addVoice(android.speech.tts.Voice("deu-local", german, android.speech.tts.Voice.QUALITY_NORMAL,
            android.speech.tts.Voice.LATENCY_NORMAL, false, emptySet()))
        val home = openSettings()
        val spinner = home.findViewById<Spinner>(R.id.localVoiceLanguageSpinner)
        val status = home.findViewById<TextView>(R.id.localVoiceStatus)
        waitUntil("the languages") { spinner.count > 1 }
        fun check(language: String): String {
            // The entry is matched by exact equality, and first() throws if no entry equals the
            // language.
            spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == language })
            waitUntil("the check of $language") { status.text == "Checking..." }
            // The engine answers as it binds.
            val engine = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()
            shadowOf(engine).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return status.text.toString()
        }
        assertEquals("The voice is installed", check("German"))
        assertEquals("This phone has no voice for this language", check("Polish"))
        // The download button stays hidden even though Polish has no voice.
        assertEquals(View.GONE, home.findViewById<View>(R.id.localVoiceDownloadButton).visibility)
    }
}
