/*
 * Drives the one-to-one chat screen end to end under Robolectric against the in-process test
 * backend: paging, sending, editing and deleting, live updates, the offline cache, photos,
 * dictation, peer settings, pushes, the call list and self translation. Each test seeds the
 * backend's lists directly or through request calls made as Bob, opens the app as Ann, and then
 * alternates UI actions with waits on both backend state and the RecyclerView's rows. A row is
 * read only after it has been scrolled into view and the main looper idled, because RecyclerView
 * binds holders only for positions it has laid out.
 */
package com.dravelix.app.ui.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.users.UsersFragment
import com.dravelix.app.domain.AudioProcessingPrefs
import com.dravelix.app.TestMediaStore
import com.dravelix.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

class ChatJobsTest : AppTest() {

    /**
     * Appends straight to the backend's list, bypassing the API, with an id taken from the list's
     * size: on an empty list the first id is "m1" and the next "m2". Ids stay distinct only while
     * nothing is removed from the list.
     */
    private fun message(from: String, to: String, text: String) =
        Backend.Message("m${backend.messages.size + 1}", from, to, text, backend.stamp()).also { backend.messages += it }

    private val MainActivity.list: RecyclerView get() = findViewById(R.id.chatMessageList)

    /** The chat's row at [position], scrolled into view. */
    private fun MainActivity.row(position: Int): View {
        list.scrollToPosition(position)
        // Idling the main looper lets the scroll lay out the row; without it
        // findViewHolderForAdapterPosition can return null and the !! below throws.
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun MainActivity.bubble(position: Int): TextView = row(position).findViewById(R.id.messageBubble)

    /**
     * Gives null for an empty list instead of calling bubble(-1); otherwise the text of the last
     * row's bubble.
     */
    private fun MainActivity.lastText() = list.adapter!!.itemCount.takeIf { it > 0 }?.let { bubble(it - 1).text.toString() }

    private fun MainActivity.send(text: String) {
        type(R.id.chatInput, text)
        click(R.id.chatSendButton)
    }

    /**
     * The texts userId can see between the two users, in backend order and in either direction: a
     * message counts when its sender and receiver form the same set as the pair and userId is not
     * in its hiddenFor. So "Delete for me" drops a message from one side's result only.
     */
    private fun conversation(userId: String, peerId: String) =
        backend.messages.filter { userId !in it.hiddenFor && setOf(it.senderId, it.receiverId) == setOf(userId, peerId) }.map { it.text }

    @Test
    fun theConversationPagesSendsAndFollowsBobLive() {
        annWithContacts("Bob")
        // Twenty incoming notes, more than the first page holds.
        for (n in 1..20) message("bob@example.com", "ann@example.com", "Note $n")
        val home = openHome()
        home.openChatWith("Bob")
        // The latest page of 15 under a "load earlier" row; Bob's messages are read now.
        waitUntil("the latest page") { home.list.adapter!!.itemCount == 16 && home.lastText() == "Note 20" }
        waitUntil("Bob's messages read") { backend.messages.all { it.readAt != null } }
        (home.row(0) as TextView).apply { assertEquals("Load earlier messages", text) }.performClick()
        // Twenty rows after loading earlier: every note and no load row, since nothing earlier
        // remains.
        waitUntil("all 20") { home.list.adapter!!.itemCount == 20 }
        assertEquals("Note 1", home.bubble(0).text.toString())

        home.send("Hello Bob")
        waitUntil("Ann's message sent and shown") { conversation("bob@example.com", "ann@example.com").last() == "Hello Bob" && home.lastText() == "Hello Bob" }
        // A blank text is not sent: the count stays at the 20 notes plus "Hello Bob".
        home.send("   ")
        assertEquals(21, backend.messages.size)

        // Bob answers and reads from his own app: both reach Ann's open chat without a reload.
        request("POST", "/api/messages", "{\"receiverId\":\"ann@example.com\",\"text\":\"Hi Ann\"}", "bob@example.com")
        waitUntil("Bob's answer") { home.lastText() == "Hi Ann" }
        request("POST", "/api/messages/ann@example.com/read", "", "bob@example.com")
        // Row 20 is Ann's "Hello Bob": Notes 1 to 20 fill rows 0 to 19, and Bob's "Hi Ann" follows
        // at row 21.
        waitUntil("the read mark on Ann's message") { home.row(20).findViewById<TextView>(R.id.messageMeta).text.endsWith("✓✓") }

        home.click(R.id.chatBackButton)
        // Advances the looper clock by a second, so work the back navigation posts with a delay
        // runs before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment)
    }

    @Test
    fun annEditsAndDeletesHerMessagesAndSeesBobsChangesLive() {
        annWithContacts("Bob")
        message("ann@example.com", "bob@example.com", "Helo")
        message("ann@example.com", "bob@example.com", "Oops")
        message("ann@example.com", "bob@example.com", "Mine")
        val typo = message("bob@example.com", "ann@example.com", "Tpyo")
        val home = openHome()
        home.openChatWith("Bob")
        // Rows 0 to 3 are Helo, Oops, Mine and Tpyo, in the order they were added.
        waitUntil("four messages") { home.list.adapter!!.itemCount == 4 }
        // Opens the bubble's popup and taps the one entry with that label; single throws if the
        // label is missing or appears twice.
        fun action(position: Int, label: String) {
            home.bubble(position).performClick()
            val menu = shadowOf(app).latestPopupWindow.contentView as LinearLayout
            (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.single { it.text == label }.performClick()
        }

        action(0, "Edit")
        val editor = ShadowDialog.getLatestDialog()
        // Flattens the dialog's view tree into its non-group views, so the editor's field and
        // button are found without knowing the dialog's ids.
        fun leafViews(root: View): List<View> = if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { leafViews(root.getChildAt(it)) } else listOf(root)
        val views = leafViews(editor.window!!.decorView)
        views.filterIsInstance<EditText>().single().setText("Hello")
        // EditText is itself a TextView, so the Save button is picked by its text, not by type
        // alone.
        views.filterIsInstance<TextView>().single { it.text == "Save" }.performClick()
        waitUntil("the edit on the server and in the chat") {
            conversation("bob@example.com", "ann@example.com").first() == "Hello" && home.bubble(0).text == "Hello"
        }
        assertTrue(home.row(0).findViewById<TextView>(R.id.messageMeta).text.startsWith("edited · "))

        // The edit kept the order, so position 1 is still Oops.
        action(1, "Delete for all")
        waitUntil("Oops gone for both") { "Oops" !in conversation("bob@example.com", "ann@example.com") && home.list.adapter!!.itemCount == 3 }
        // With Oops gone, position 1 is Mine; deleting it only for Ann leaves Bob's side of the
        // conversation as before, as the assertion below checks.
        action(1, "Delete for me")
        waitUntil("Mine gone for Ann") { conversation("ann@example.com", "bob@example.com") == listOf("Hello", "Tpyo") && home.list.adapter!!.itemCount == 2 }
        assertEquals(listOf("Hello", "Mine", "Tpyo"), conversation("bob@example.com", "ann@example.com"))

        // Bob edits and then deletes his own message through the API; each change must reach Ann's
        // open chat with no action on her side, leaving only her "Hello".
        request("PATCH", "/api/messages/${typo.id}", "{\"messageText\":\"Typo\"}", "bob@example.com")
        waitUntil("Bob's edit") { home.lastText() == "Typo" }
        request("DELETE", "/api/messages/${typo.id}?scope=all", "", "bob@example.com")
        waitUntil("Bob's delete") { home.list.adapter!!.itemCount == 1 }
    }

    @Test
    fun theCachedConversationShowsWhileTheServerIsAwayAndSendingFails() {
        annWithContacts("Bob")
        message("bob@example.com", "ann@example.com", "Kept here")
        val home = openHome()
        home.openChatWith("Bob")
        waitUntil("Bob's message") { home.lastText() == "Kept here" }
        // With the backend stopped every later request fails, so what the relaunched screen shows
        // has to come from the app's local cache.
        backend.stop()

        // A new activity, so the message cannot be left over from the first screen's views.
        val again = launch()
        again.openChatWith("Bob")
        waitUntil("the cached message") { again.lastText() == "Kept here" }
        again.send("Anyone?")
        // Only the toast's prefix is checked; the rest carries the failure's own message.
        waitUntil("the send error") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.startsWith("Send failed: ") == true }
    }

    @Test
    fun aPhotoFromTheGalleryIsSentShownAndSavedToTheGallery() {
        annWithContacts("Bob")
        TestMediaStore.install()
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatPhotoButton)
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the chooser is the gallery; the camera test below picks item 0.
        shadowOf(chooser).clickOnItem(1)
        val photo = bigTurnedPhoto("beach.jpg")
        val picker = shadowOf(home).nextStartedActivityForResult
        // The picker's result carries the photo's file Uri as its data.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        // A longer limit than the default leaves time for a big photo to be processed and
        // uploaded.
        waitUntil("the photo on the server", 30_000) { backend.messages.singleOrNull()?.imageUrl != null }
        // The stored image is looked up by the last path segment of the message's imageUrl, the
        // key of the backend's images map.
        assertShrunkAndUpright(backend.images[backend.messages.single().imageUrl!!.substringAfterLast('/')]!!)
        // A lambda, so each call finds the view again after row() has rebound the list.
        val image = { home.row(0).findViewById<ImageView>(R.id.messageImage) }
        waitUntil("the photo in the chat") { home.list.adapter!!.itemCount == 1 && image().drawable != null }

        image().performClick()
        val viewer = ShadowDialog.getLatestDialog()
        waitUntil("the full photo") { viewer.findViewById<ImageView>(R.id.imageViewerImage).drawable != null }
        // Saving is checked through the test media store: one entry with a relative_path under
        // Pictures and a non-empty write.
        viewer.findViewById<View>(R.id.imageViewerDownloadButton).performClick()
        waitForToast("Photo saved")
        assertEquals("Pictures/Connector", TestMediaStore.entries.single().getAsString("relative_path"))
        assertTrue(TestMediaStore.written.single().size() > 0)
    }

    @Test
    fun aPhotoTakenWithTheCameraIsSentFromTheAppsOwnFile() {
        annWithContacts("Bob")
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatPhotoButton)
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        // The camera writes its picture where the app's FileProvider points it.
        val camera = shadowOf(home).nextStartedActivityForResult
        // The app hands the camera its output Uri in EXTRA_OUTPUT; the test reads it back to know
        // where to write the picture.
        val target = camera.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.dravelix.app.fileprovider", target.authority)
        // The Uri's last segment names the file under cacheDir/images, where the test puts the
        // camera's picture.
        val file = File(app.cacheDir, "images/" + target.lastPathSegment)
        ImageIO.write(BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", file)
        // The result carries no data, so the app can only take the picture from the file whose Uri
        // it gave out.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // A small photo goes through too.
        waitUntil("the photo on the server") { backend.messages.singleOrNull()?.imageUrl != null }
    }

    @Test
    fun dictationFillsTheInputAfterWhatWasTyped() {
        annWithContacts("Bob")
        phoneCanRecogniseSpeech()
        val home = openHome()
        home.openChatWith("Bob")
        // Typed with a trailing space, so the expected text shows the dictated phrase appended
        // after it rather than replacing it.
        home.type(R.id.chatInput, "OK ")
        home.click(R.id.chatVoiceInputButton)
        heard("see you at noon")
        // Runs any work posted to the main thread before the input is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("OK see you at noon", home.findViewById<EditText>(R.id.chatInput).text.toString())
    }

    @Test
    fun peerInfoSwitchesSaveTextSharingAndAudioProcessing() {
        annWithContacts("Bob")
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatPeerAvatar)
        val info = ShadowDialog.getLatestDialog()
        val share = info.findViewById<SwitchCompat>(R.id.peerInfoTextShareSwitch)
        // The tap has to come after the stored setting has loaded, so the wait needs the switch
        // both enabled and on.
        waitUntil("the loaded setting") { share.isEnabled && share.isChecked }
        share.performClick()
        // The setting is keyed by the two users' ids joined by ">", Ann's first.
        waitUntil("sharing off on the server") { backend.textSharing["ann@example.com>bob@example.com"] == false }

        val noise = info.findViewById<SwitchCompat>(R.id.peerInfoNoiseSwitch)
        val before = AudioProcessingPrefs.noiseSuppression(app)
        noise.performClick()
        // Checked at once, with no wait, because the noise switch changes a local preference read
        // through AudioProcessingPrefs.
        assertEquals(!before, AudioProcessingPrefs.noiseSuppression(app))

        backend.stop()
        // Sharing is off after the first tap, so this tap tries to turn it on; with the server
        // stopped that fails and the switch goes back to off.
        share.performClick()
        waitForToast("Could not save the setting")
        assertFalse(share.isChecked)
        // The switch still saves after a failure: the next tap tries again, and fails again here.
        ShadowToast.reset()
        share.performClick()
        waitForToast("Could not save the setting")
        assertFalse(share.isChecked)
    }

    @Test
    fun aMessagePushShowsANotificationThatOpensTheChatUnlessItIsOpen() {
        annWithContacts("Bob")
        val home = openHome()
        // Built through Robolectric so that onMessageReceived can be called directly with a
        // hand-built RemoteMessage.
        val service = Robolectric.buildService(com.dravelix.app.push.FcmService::class.java).create().get()
        // Bob's message, whose push the Firebase host hands to Ann's phone.
        fun push() {
            request("POST", "/api/messages", "{\"receiverId\":\"ann@example.com\",\"text\":\"Are you there?\"}", "bob@example.com")
            // The payload is the last push the backend recorded for Ann of type chat_message, with
            // its "to" key removed.
            service.onMessageReceived(com.google.firebase.messaging.RemoteMessage.Builder("app").setData(
                backend.sentPushes.last { it["to"] == "ann@example.com" && it["type"] == "chat_message" } - "to",
            ).build())
        }
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))

        home.openChatWith("Bob")
        push()
        // While the chat with Bob is open, his message posts no notification.
        assertTrue(notifications.allNotifications.isEmpty())

        home.click(R.id.chatBackButton)
        // The second of clock lets the return home finish, so the chat is closed when the next
        // push arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        push()
        // Exactly one notification, since the push that came while the chat was open left none.
        val shown = notifications.allNotifications.single()
        val lines = androidx.core.app.NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!.messages
        assertEquals("Are you there?", lines.last().text.toString())
        // The notification's content intent is replayed into a new MainActivity, which has to open
        // the chat with Bob.
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()
        waitUntil("the chat with Bob") { opened.findViewById<TextView>(R.id.chatPeerName)?.text == "Bob" }
    }

    @Test
    fun theCallListShowsACallsTranslatedTextAndDetails() {
        annWithContacts("Bob")
        // One outgoing audio call with a translation: 95 seconds long, 60 of them translated from
        // en to de.
        backend.internalCalls["ann@example.com"] = mutableListOf(mapOf(
            "id" to "r1", "call_id" to "c1", "peer_id" to "bob@example.com", "peer_name" to "Bob", "is_outgoing" to true,
            "call_type" to "audio", "final_status" to "ended", "started_at" to "2026-12-16T10:00:00Z", "duration_seconds" to 95,
            "translation_source_language" to "en", "translation_target_language" to "de", "translation_seconds" to 60,
            "has_translation_text" to true,
        ))
        // The call's transcript, keyed by call_id c1, with a single line from Bob.
        backend.callMessages["c1"] = listOf(mapOf("id" to "t1", "speaker_id" to "bob@example.com", "speaker_name" to "Bob", "text" to "Guten Tag", "created_at" to "2026-12-16T10:00:10Z"))
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatCallListButton)
        val history = ShadowDialog.getLatestDialog()
        val rows = history.findViewById<LinearLayout>(R.id.pstnHistoryContainer)
        waitUntil("the call's row") { rows.childCount == 1 }
        // The text of every TextView below root, in child order.
        fun texts(root: View): List<String> = when (root) {
            is android.view.ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
            is TextView -> listOf(root.text.toString())
            else -> emptyList()
        }
        // The numbers follow from the seeded call: 95 seconds is 1 minute 35 and shows as 01:35,
        // and 60 translated seconds as 01:00.
        assertTrue(texts(rows).containsAll(listOf("Bob", "2026-12-16 10:00 · 01:35 · $0.00", "Translation · en → de · translated 01:00")))

        val check = (rows.getChildAt(0) as LinearLayout).getChildAt(0) as LinearLayout
        // The transcript opens from the last child of the row's inner layout.
        check.getChildAt(check.childCount - 1).performClick()
        val lines = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.pstnMessagesContainer)
        waitUntil("the translated line") { texts(lines) == listOf("Bob: Guten Tag") }

        // A tap on the row itself opens the details, all in one TextView.
        rows.getChildAt(0).performClick()
        val details = texts(ShadowDialog.getLatestDialog().findViewById(R.id.pstnDetailsContainer)).single()
        assertTrue(details, details.contains("With: Bob") && details.contains("Duration: 01:35"))
    }

    @Test
    fun selfTranslationTranslatesASpokenPhraseAndKeepsTheSessionInTheHistory() {
        annWithContacts("Bob")
        phoneCanRecogniseSpeech()
        // In the same units as the 150 that the last test calls $1.50, so this is above the $2
        // translation needs.
        backend.balances["ann@example.com"] = 500
        val home = openHome()
        home.openChatWith("Bob")
        home.click(R.id.chatPeerAvatar)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.peerInfoSelfTranslationButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val status = dialog.findViewById<TextView>(R.id.selfStatusText)
        // The status text is part of the wait's label, so a timeout shows where the dialog
        // stopped.
        waitUntil("the session (${status.text})") { backend.selfSessions.values.singleOrNull()?.socket != null }
        dialog.findViewById<android.widget.Spinner>(R.id.selfTargetLanguageSpinner).setSelection(1)
        // The server's answer, not only the request, must be back: the reverse button then shows its code.
        waitUntil("English to German") {
            backend.selfSessions.values.single().target == "de" && status.text.startsWith("Hold a blue button") &&
                dialog.findViewById<TextView>(R.id.selfReverseCode).text == "DE"
        }

        val talk = dialog.findViewById<View>(R.id.selfTalkButton)
        // A press held from touch down to touch up, with the recognised phrase in between.
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        heard("good morning")
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0f, 0f, 0))
        val transcript = dialog.findViewById<TextView>(R.id.selfTextWindow)
        // The phrase, then its line tagged with the target language, then a blank line.
        waitUntil("both sides in the transcript") { transcript.text.toString() == "good morning\n[de] good morning\n\n" }

        dialog.findViewById<View>(R.id.selfReplayButton).performClick()
        // The replay is counted on the server's session.
        waitUntil("the replay on the server") { backend.selfSessions.values.single().repeats == 1 }
        dialog.findViewById<View>(R.id.selfCloseButton).performClick()
        // Closing the dialog ends the session, which must appear as Ann's one call, of type self.
        waitUntil("the session kept as a call") { backend.internalCalls["ann@example.com"]?.singleOrNull()?.get("call_type") == "self" }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun selfTranslationWithTooLittleBalanceOffersTheTopUp() {
        // Ann alone, with no contacts, so the home button is the way into translation.
        signUp("ann@example.com", "secret", "Ann")
        // $1.50: short of the $2 that translation needs.
        backend.balances["ann@example.com"] = 150
        val home = openHome()
        home.click(R.id.selfTranslationHomeButton)
        // The refusal may come back within the click's own idle, so the dialog is found by its view.
        val translation = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.selfStatusText) != null }
        // The refusal closes the translation dialog, creates no session and opens the upgrade
        // offer, whose reason text names the balance.
        waitUntil("the upgrade offer") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiumUpgradeReasonText) != null }
        assertFalse(translation.isShowing)
        assertTrue(backend.selfSessions.isEmpty())
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiumUpgradeReasonText).text.startsWith("Translation needs a balance"))
    }
}
