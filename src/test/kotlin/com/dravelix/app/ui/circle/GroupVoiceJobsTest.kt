/*
 * Robolectric tests of a circle's push-to-talk voice, where Ann's phone runs the app's group-voice
 * foreground service and Bob is a GroupVoiceEngine that the test drives against the test backend.
 * Each scenario first builds the circle, then hosts the service and binds the app to it, then
 * connects Bob, and only then opens Ann's home screen and joins from the circle chat. Robolectric
 * only records service starts, so deliverStarts hands each recorded start to the service after any
 * step that may start it. Bob's engines share one Heard listener, whose event strings and audio
 * byte count are the main checks, next to the dialog's status text. After each test, Bob's engines
 * are disconnected, the service is destroyed and PhoneAudio is removed.
 */
package com.dravelix.app.ui.circle

import android.app.Dialog
import android.content.ComponentName
import android.media.AudioManager
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.dravelix.app.PhoneAudio
import com.dravelix.app.R
import com.dravelix.app.domain.groupvoice.GroupVoiceEngine
import com.dravelix.app.domain.groupvoice.GroupVoiceFloor
import com.dravelix.app.domain.groupvoice.GroupVoiceListener
import com.dravelix.app.domain.groupvoice.GroupVoicePrefs
import com.dravelix.app.service.GroupVoiceForegroundService
import com.dravelix.app.ui.MainActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

/** A circle's push-to-talk voice: Ann's phone runs the app, Bob's is the project's own engine on the relay, driven by the test. */
class GroupVoiceJobsTest : CircleTest() {

    /**
     * The controller exists from construction, but the service is only created in
     * phoneHostsGroupVoice; phonesOff destroys it after every test.
     */
    private val voice = Robolectric.buildService(GroupVoiceForegroundService::class.java)
    /**
     * Each engine that bobJoins makes is kept here so that phonesOff can disconnect it.
     */
    private val bobsPhone = mutableListOf<GroupVoiceEngine>()
    /**
     * Shared by every engine Bob opens, so its events add up across the whole test.
     */
    private val heard = Heard()

    /** What Bob's phone heard from the relay. */
    private class Heard : GroupVoiceListener {
        val events = CopyOnWriteArrayList<String>()
        // Counts the total bytes of PCM received, not the number of chunks.
        val audio = AtomicInteger()
        override fun onJoined(roster: List<String>, floor: GroupVoiceFloor?) { events += "joined" }
        override fun onMemberJoined(userId: String) { events += "member-joined $userId" }
        override fun onMemberLeft(userId: String) { events += "member-left $userId" }
        override fun onFloorGranted(floor: GroupVoiceFloor) { events += "granted ${floor.userId}" }
        // A null userId is recorded as "released null".
        override fun onFloorReleased(userId: String?) { events += "released $userId" }
        override fun onFloorRequestDenied(currentSpeakerId: String?) { events += "denied" }
        override fun onDisconnected(reason: String) { events += "disconnected" }
        // Adds each chunk's length, so 10 chunks of 960 bytes give 9600.
        override fun onIncomingAudio(pcm: ByteArray) { audio.addAndGet(pcm.size) }
    }

    /** Ann's phone runs the group-voice service as its host does: it creates it once and binds the app to it. */
    private fun phoneHostsGroupVoice() {
        // Installed before the service is created and removed last in phonesOff.
        PhoneAudio.install()
        voice.create()
        // From here on, a bindService from the app to this component gets the binder from the
        // created service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GroupVoiceForegroundService::class.java), voice.get().onBind(null))
    }

    /** The host hands the service each start the app asked for. */
    private fun deliverStarts() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == GroupVoiceForegroundService::class.java.name }
        .forEach { voice.withIntent(it).startCommand(0, 1) }

    /**
     * Bob's engine logs in with his own token. It is added to bobsPhone before connect, so
     * teardown disconnects it even if the test fails later.
     */
    private fun bobJoins(circleId: String) =
        GroupVoiceEngine(backend.baseUrl, tokenOf("bob@example.com"), circleId, "bob@example.com", heard).also { bobsPhone += it; it.connect() }

    @After
    fun phonesOff() {
        // Teardown runs in the reverse order of setup: engines first, then the service, then the
        // audio install.
        bobsPhone.forEach { it.disconnect() }
        voice.destroy()
        PhoneAudio.remove()
    }

    /** Ann in the circle's group voice with Bob, from the circle chat's voice button; its dialog. */
    private fun MainActivity.joinVoice(): Dialog {
        // Ann's side only; it expects Bob's engine to be connected already.
        openCircle("Hikers")
        click(R.id.circleChatVoiceButton)
        val dialog = (supportFragmentManager.findFragmentByTag("groupVoice") as GroupVoiceDialogFragment).requireDialog()
        // Clicking the voice button only records a start intent, so the service must be given it
        // before Ann can join.
        deliverStarts()
        waitUntil("Ann and Bob in the voice") {
            // The dialog lists two member rows, and Bob's listener has seen Ann join, so both
            // sides agree before the test goes on.
            dialog.findViewById<LinearLayout>(R.id.groupVoiceMemberList).childCount == 2 && "member-joined ann@example.com" in heard.events
        }
        return dialog
    }

    /** Ann's home screen and Bob's phone, both in Hikers' group voice, and the voice's dialog on Ann's phone. */
    private fun annAndBobInTheVoice(): Triple<MainActivity, GroupVoiceEngine, Dialog> {
        // Bob connects before Ann opens the app, so Ann's join finds him already in the voice.
        val hikers = hikersWithAnnAndBob()
        phoneHostsGroupVoice()
        val bob = bobJoins(hikers.id)
        val home = openHome()
        return Triple(home, bob, home.joinVoice())
    }

    private val Dialog.status get() = findViewById<TextView>(R.id.groupVoiceStatus).text.toString()

    /**
     * Down time and event time are both now, at (0,0) with no meta state. This is enough for the
     * transmit button's touch handling.
     */
    private fun View.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0f, 0f, 0))

    @Test
    fun annTalksToBobHisFloorDeniesHersAndSheLeaves() {
        val (home, bob, dialog) = annAndBobInTheVoice()
        assertEquals("Listening - nobody is speaking", dialog.status)

        // Ann holds the transmit button: the floor is hers, and Bob hears her microphone.
        val transmit = dialog.findViewById<View>(R.id.groupVoiceTransmitButton)
        transmit.touch(MotionEvent.ACTION_DOWN)
        // Requires more than 10 * 960 = 9600 bytes at Bob's, so real microphone audio flowed, not
        // only the floor grant.
        waitUntil("Ann's voice at Bob's") { dialog.status == "You are transmitting" && "granted ann@example.com" in heard.events && heard.audio.get() > 10 * 960 }
        transmit.touch(MotionEvent.ACTION_UP)
        // Checks the last event rather than membership, so the release is the newest thing Bob
        // heard.
        waitUntil("the floor free again") { heard.events.last() == "released ann@example.com" && dialog.status == "Listening - nobody is speaking" }

        // Bob takes the floor; Ann's volume-up asks for it meanwhile and is denied.
        bob.requestFloor("ptt")
        waitUntil("Bob speaking") { dialog.status == "Speaking: Bob" }
        // Volume-up is pressed while Bob holds the floor, so the request has to be turned down.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        waitUntil("Ann's request denied") { dialog.status == "Someone else is already speaking" }
        // The key is lifted before Bob releases, so Ann does not take the floor afterwards.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        bob.releaseFloor()

        // The earpiece instead of the speaker.
        dialog.findViewById<View>(R.id.groupVoiceSpeakerButton).performClick()
        // isSpeakerphoneOn is deprecated in AudioManager, hence the suppression.
        @Suppress("DEPRECATION")
        assertFalse(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)

        dialog.findViewById<View>(R.id.groupVoiceCloseButton).performClick()
        // Closing asks for confirmation in a second dialog, whose exit button does the leaving.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.groupVoiceExitConfirmExitButton).performClick()
        waitUntil("Ann gone from the voice and back in the chat") {
            // Leaving records a new start for the service, so it is delivered on every check until
            // Ann's departure reaches Bob.
            deliverStarts()
            "member-left ann@example.com" in heard.events && home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CircleChatFragment
        }
    }

    @Test
    fun bobsTurnIsSubtitledInTheDialogAndPostedToTheCircleChat() {
        // Speech recognition must be set up before the voice opens.
        phoneCanRecogniseSpeech()
        val (_, bob, dialog) = annAndBobInTheVoice()
        // The avatar opens the settings dialog that holds the subtitles switch.
        dialog.findViewById<View>(R.id.groupVoiceAvatarFrame).performClick()
        ShadowDialog.getLatestDialog().findViewById<SwitchCompat>(R.id.groupVoiceSettingsSubtitlesSwitch).isChecked = true
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.groupVoiceSubtitlesSection).visibility)

        bob.requestFloor("ptt")
        waitUntil("Bob speaking") { dialog.status == "Speaking: Bob" }
        // Keeps Bob's turn open for half a second before he releases it.
        Thread.sleep(500)
        bob.releaseFloor()
        // The phone's recognition service hears Bob's words in the first part of his turn's audio (only a
        // recording with audio is sent there), and nothing in the rest.
        val first = { ShadowSpeechRecognizer.getLatestSpeechRecognizer().takeIf { shadowOf(it).lastRecognizerIntent?.hasExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE) == true } }
        waitUntil("Bob's turn at the recognizer") { first() != null }
        // Remembers the recognizer that got the words, so only later ones are told that nothing
        // matched.
        var answered = first()!!
        heard("Meet at the hut")
        val subtitles = dialog.findViewById<LinearLayout>(R.id.groupVoiceSubtitlesList)
        waitUntil("the subtitle and its chat post") {
            // On each check, any newer recognizer is answered once with ERROR_NO_MATCH and then
            // becomes the one answered.
            ShadowSpeechRecognizer.getLatestSpeechRecognizer().takeIf { it !== answered }?.let {
                answered = it
                shadowOf(it).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            }
            // The subtitle list's empty-state text is removed once a line exists. The one chat
            // post must carry the speaker's name as a prefix.
            subtitles.findViewById<View>(R.id.groupVoiceSubtitlesEmptyText) == null && backend.circleMessages.singleOrNull()?.text == "Bob: Meet at the hut"
        }
        val row = subtitles.getChildAt(0) as LinearLayout
        assertEquals("Meet at the hut", (row.getChildAt(0) as TextView).text)
        // The post is sent from Ann's account, even though Bob spoke.
        assertEquals("ann@example.com", backend.circleMessages.single().senderId)
    }

    @Test
    fun minimizedToTheMapTheMiniBarKeepsTheVoiceAndTheMapLeadsBackToIt() {
        val (home, bob, dialog) = annAndBobInTheVoice()
        dialog.findViewById<View>(R.id.groupVoiceMinimizeToMapButton).performClick()
        // Each participant is a LinearLayout whose second child is the name TextView. The result
        // is null while the row is not shown.
        val people = { home.findViewById<LinearLayout>(R.id.circleMapVoiceParticipantsRow)?.let { row -> (0 until row.childCount).mapNotNull { (row.getChildAt(it) as? LinearLayout)?.getChildAt(1) as? TextView }.map { it.text.toString() } } }
        waitUntil("the map's mini bar with the voice's members") {
            // Compared as a set, so the order of participants does not matter.
            home.findViewById<View>(R.id.circleMapVoiceMiniBar)?.visibility == View.VISIBLE && people()?.toSet() == setOf("Ann (you)", "Bob")
        }
        // Minimizing must not take Ann out of the voice.
        assertFalse("member-left ann@example.com" in heard.events)
        val button = home.findViewById<TextView>(R.id.circleMapVoiceMiniTransmitButton)
        bob.requestFloor("ptt")
        // The mini bar's button adds the speaker's name on a second line, and goes back to plain
        // "REC" when nobody is speaking.
        waitUntil("Bob speaking on the mini bar") { button.text == "REC\nBob" }
        bob.releaseFloor()
        waitUntil("nobody speaking") { button.text == "REC" }

        // Volume-up on the map is Ann's push-to-talk.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        waitUntil("Ann's voice at Bob's") { "granted ann@example.com" in heard.events && heard.audio.get() > 0 }
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        waitUntil("the floor released") { heard.events.last() == "released ann@example.com" }
        home.click(R.id.circleMapVoiceMiniVolumePlusButton)
        // The gain is stored in GroupVoicePrefs; one press of the plus button must leave it at
        // 105.
        assertEquals(105, GroupVoicePrefs.getPlaybackGainPercent(app))

        home.click(R.id.circleMapBackButton)
        // Back from the map brings back the voice dialog under the same tag, and it needs its
        // starts delivered again.
        val again = (home.supportFragmentManager.findFragmentByTag("groupVoice") as GroupVoiceDialogFragment).requireDialog()
        deliverStarts()
        waitUntil("the voice dialog again") { again.findViewById<LinearLayout>(R.id.groupVoiceMemberList).childCount == 2 }
        again.findViewById<View>(R.id.groupVoiceCloseButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.groupVoiceExitConfirmExitButton).performClick()
        waitUntil("Ann gone from the voice and back in the chat") {
            deliverStarts()
            "member-left ann@example.com" in heard.events && home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CircleChatFragment
        }
    }

    @Test
    fun aFreeCircleOfMoreThanFiveMembersOffersTheUpgradeForItsVoice() {
        // Five others plus Ann makes six members, one more than the free limit.
        val others = listOf("Bob", "Carl", "Dan", "Eve", "Fay")
        annWithContacts(*others.toTypedArray())
        val ids = others.map { "${it.lowercase()}@example.com" }
        // Ann creates the circle with the five ids as a JSON array; each member then accepts it.
        request("POST", "/api/circles", "{\"name\":\"Hikers\",\"memberIds\":[${ids.joinToString(",") { "\"$it\"" }}]}", "ann@example.com")
        val hikers = backend.circleGroups.values.single()
        ids.forEach { request("POST", "/api/circles/${hikers.id}/accept", "", it) }
        phoneHostsGroupVoice()
        val home = openHome()
        home.openCircle("Hikers")
        home.click(R.id.circleChatVoiceButton)
        deliverStarts()
        // Waits for the latest dialog to be the upgrade offer, recognised by its reason text view.
        waitUntil("the upgrade offer") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiumUpgradeReasonText) != null }
        assertEquals(
            "Without Premium the radio works in one group of up to 5 members. Premium 1 and above remove both limits.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiumUpgradeReasonText).text,
        )
        val dialog = (home.supportFragmentManager.findFragmentByTag("groupVoice") as GroupVoiceDialogFragment).requireDialog()
        // The voice dialog stays open behind the offer and shows the refusal in its status.
        assertEquals("The radio here needs Premium", dialog.status)
    }

    @Test
    fun withTheRelayGoneTheButtonDimsAndAPressSaysItIsNotConnected() {
        val (_, _, dialog) = annAndBobInTheVoice()
        val transmit = dialog.findViewById<TextView>(R.id.groupVoiceTransmitButton)
        // Stopping the backend drops the relay under the connected engines.
        backend.stop()
        // The status starts with "Disconnected: " followed by a reason, and the button dims to
        // alpha 0.4.
        waitUntil("the relay gone") { dialog.status.startsWith("Disconnected: ") && transmit.alpha == 0.4f }
        transmit.touch(MotionEvent.ACTION_DOWN)
        waitUntil("the refusal") { dialog.status == "Not connected - can't transmit" }
        // The refused press leaves the button showing its receiving label.
        assertEquals("RECEIVING", transmit.text)
        transmit.touch(MotionEvent.ACTION_UP)
    }
}
