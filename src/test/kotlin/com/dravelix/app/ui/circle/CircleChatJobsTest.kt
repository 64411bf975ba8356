/*
 * Drives a circle's group chat and its map under Robolectric: sending, editing and deleting, live
 * messages from Bob, a gallery photo, the map's marker, pin and legend, back navigation, logout,
 * and a push that opens the chat and creates a list card there. Setup comes from CircleTest, which
 * has Bob create "Hikers" with Ann and has Ann accept; the backend's circleMessages list is
 * checked alongside the chat's rows. The map waits advance the main looper clock, so the app's
 * location polling runs again once the map is ready.
 */
package com.dravelix.app.ui.circle

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.push.FcmService
import com.dravelix.app.ui.MainActivity
import com.dravelix.app.ui.users.UsersFragment
import com.dravelix.backend.Backend
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** A circle's chat and map, opened from its card on Ann's home list. */
class CircleChatJobsTest : CircleTest() {

    private val MainActivity.list: RecyclerView get() = findViewById(R.id.circleChatMessageList)

    /**
     * Scrolls to the position, then idles the main looper, so the holder exists before the !!
     * below reads it.
     */
    private fun MainActivity.row(position: Int): View {
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * One entry per row: the bubble's text, or null for a row without a bubble view.
     */
    private fun MainActivity.texts() = (0 until list.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.messageBubble)?.text?.toString() }

    /**
     * The circle's messages on the server are those whose receiverId is the circle's id, in
     * backend order.
     */
    private fun Backend.CircleGroup.said() = backend.circleMessages.filter { it.receiverId == id }.map { it.text }

    @Test
    fun annChatsInHerCircleEditsAndDeletesAndHearsBobLive() {
        val hikers = hikersWithAnnAndBob()
        request("POST", "/api/circles/${hikers.id}/messages", "{\"messageText\":\"Welcome\"}", "bob@example.com")
        val home = openHome()
        home.openCircle("Hikers")
        waitUntil("Bob's welcome") { home.texts() == listOf("Welcome") }
        assertTrue(home.row(0).findViewById<TextView>(R.id.messageMeta).text.startsWith("● Bob · "))
        val members = home.findViewById<LinearLayout>(R.id.circleChatMembersRow)
        // One child for each of the circle's two members.
        waitUntil("the members row") { members.childCount == 2 }

        home.type(R.id.circleChatScreenInput, "Helo all")
        home.click(R.id.circleChatScreenSendButton)
        waitUntil("Ann's message sent and shown") { hikers.said() == listOf("Welcome", "Helo all") && home.texts() == listOf("Welcome", "Helo all") }
        // The input is emptied after a send.
        assertEquals("", home.findViewById<EditText>(R.id.circleChatScreenInput).text.toString())

        // Waits until Ann's stream is open before Bob posts, so his next message can only reach
        // the chat through it.
        waitUntil("Ann's control stream") { backend.streamCount("ann@example.com") > 0 }
        request("POST", "/api/circles/${hikers.id}/messages", "{\"messageText\":\"On my way\"}", "bob@example.com")
        waitUntil("Bob's message, live") { home.texts().lastOrNull() == "On my way" }

        fun action(position: Int, label: String) {
            home.row(position).findViewById<View>(R.id.messageBubble).performClick()
            val menu = shadowOf(app).latestPopupWindow.contentView as LinearLayout
            (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.single { it.text == label }.performClick()
        }
        // Row 1 is Ann's "Helo all", after Bob's welcome and before his "On my way".
        action(1, "Edit")
        fun leafViews(root: View): List<View> = if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { leafViews(root.getChildAt(it)) } else listOf(root)
        val editor = leafViews(ShadowDialog.getLatestDialog().window!!.decorView)
        editor.filterIsInstance<EditText>().single().setText("Hello all")
        editor.filterIsInstance<TextView>().single { it.text == "Save" }.performClick()
        waitUntil("the edit") { hikers.said()[1] == "Hello all" && home.texts()[1] == "Hello all" }
        // The edited message stays at row 1; deleting it for all leaves Welcome and On my way.
        action(1, "Delete for all")
        waitUntil("the message gone for all") { hikers.said() == listOf("Welcome", "On my way") && home.list.adapter!!.itemCount == 2 }

        // A photo from the gallery goes to the circle and shows in its chat.
        home.click(R.id.circleChatPhotoButton)
        // Item 1 is the gallery, as in the one-to-one chat.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        val photo = bigTurnedPhoto("summit.jpg")
        val picker = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil("the photo on the server", 30_000) { backend.circleMessages.lastOrNull()?.imageUrl != null }
        assertShrunkAndUpright(backend.images[backend.circleMessages.last().imageUrl!!.substringAfterLast('/')]!!)
        // The photo becomes the third row, after the two remaining texts; the nullable lookup
        // allows rows that have no image view.
        waitUntil("the photo in the chat") { home.list.adapter!!.itemCount == 3 && home.row(2).findViewById<ImageView?>(R.id.messageImage)?.drawable != null }

        home.click(R.id.circleChatBackButton)
        waitUntil("home") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment }
    }

    /** Hikers' chat from home, its map with Bob's marker and the legend, and the marker's location screen. */
    private fun MainActivity.bobsLocationFromTheMap() {
        openCircle("Hikers")
        click(R.id.circleChatMapButton)
        waitUntil("the circle map") { supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CircleMapFragment }
        // Set by the callback and null until the map is ready.
        var map: GoogleMap? = null
        findViewById<MapView>(R.id.circleMapView).getMapAsync { map = it }
        // The map comes asynchronously: locations polled before it are drawn at the next poll.
        waitUntil("Bob's marker") {
            // Each check advances the clock 30 seconds, so another location poll runs and draws on
            // the now-ready map.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            map?.markers?.singleOrNull()?.position == LatLng(52.52, 13.405)
        }
        // The legend names Bob and counts the one member of two who has not granted location
        // access.
        assertEquals("● Bob  —  1 of 2 has not granted location access.", findViewById<TextView>(R.id.circleMapStatusText).text.toString())
        // His pin's head is his colour between its white dot and ring: the tip's outline, which
        // crosses the head 1.125 head diameters above the point, is not drawn over it.
        val pin = map!!.markers.single().icon!!.bitmap!!
        // The head is 22 dp in pixels: at density 2 it is 44, so the sampled pixel lies 49.5 above
        // the bottom, truncated by toInt, in the pin's middle column.
        val head = (22 * resources.displayMetrics.density).toInt()
        assertEquals(CircleColors.colorForSender("bob@example.com"), pin.getPixel(pin.width / 2, (pin.height - 1.125f * head).toInt()))

        // clickMarker has to report the click as handled.
        assertTrue(map!!.clickMarker(map!!.markers.single()))
        waitUntil("Bob's location screen") { findViewById<TextView>(R.id.locationScreenTitle)?.text == "Bob" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pin's pixels are drawn
    fun theCircleMapShowsWhoSharesWithTheLegendAndAMarkerOpensTheirLocation() {
        val hikers = hikersWithAnnAndBob()
        request("PUT", "/api/circles/${hikers.id}/share-location", "{\"enabled\":true}", "bob@example.com")
        // One location entry for Bob: a timestamp, then latitude and longitude, the position the
        // marker is expected at.
        backend.locations["bob@example.com"] = mutableListOf(listOf(backend.stamp(), 52.52, 13.405))
        val home = openHome()
        home.bobsLocationFromTheMap()
        // Sharing in the circle lets its members see him there too.
        waitUntil("his position") { home.findViewById<View>(R.id.locationScreenUpdatedText).visibility == View.VISIBLE }

        // The phone's Back returns to the map, the circle chat, then home.
        for (screen in listOf(CircleMapFragment::class, CircleChatFragment::class, UsersFragment::class)) {
            // Each press of Back has to land on the next screen in the list.
            home.onBackPressedDispatcher.onBackPressed()
            waitUntil("${screen.simpleName} again") { screen.isInstance(home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)) }
        }
        // The location screen's arrow opens Bob's chat, whose arrow goes home; logging out reaches the login screen.
        home.bobsLocationFromTheMap()
        home.click(R.id.locationScreenBackButton)
        waitUntil("Bob's chat") { home.findViewById<TextView>(R.id.chatPeerName)?.text == "Bob" }
        home.click(R.id.chatBackButton)
        // Lets the delayed work of the return home run before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        waitUntil("home") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment }
        home.click(R.id.currentUserPanel)
        home.click(R.id.accountLogoutButton)
        // Logout takes effect only through the confirm button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.logoutConfirmButton).performClick()
        waitUntil("the login screen") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is com.dravelix.app.ui.auth.LoginFragment }
    }

    @Test
    fun bobsMessagePushOpensTheCircleChatWhereAListCardIsMadeForTheCircle() {
        val hikers = hikersWithAnnAndBob()
        openHome()
        request("POST", "/api/circles/${hikers.id}/messages", "{\"messageText\":\"Lunch?\"}", "bob@example.com")
        // Exactly one push to Ann, from Bob's circle message.
        val push = backend.sentPushes.single { it["to"] == "ann@example.com" }
        Robolectric.buildService(FcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("app").setData(push - "to").build())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val chat = Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()
        // The opened chat shows the circle's name with a GROUP: prefix and Bob's message.
        waitUntil("the circle chat with Bob's message") { chat.findViewById<TextView>(R.id.circleChatScreenName)?.text == "GROUP: Hikers" && chat.texts() == listOf("Lunch?") }

        chat.click(R.id.circleChatCardButton)
        val picker = ShadowDialog.getLatestDialog()
        fun leafViews(root: View): List<View> = if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { leafViews(root.getChildAt(it)) } else listOf(root)
        // The "List" label need not be clickable itself: the walk climbs its parents to the first
        // view with a click listener, and first throws if there is none.
        generateSequence<View>(leafViews(picker.window!!.decorView).filterIsInstance<TextView>().first { it.text == "List" }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        val create = ShadowDialog.getLatestDialog()
        create.findViewById<EditText>(R.id.sharedListTitleInput).setText("Picnic")
        create.findViewById<View>(R.id.sharedListCreateSubmitButton).performClick()
        waitUntil("the circle's list and its card") {
            // The card is the second row, after Bob's message.
            chat.list.adapter!!.itemCount == 2 && chat.row(1).findViewById<TextView>(R.id.sharedListCardTitle)?.text == "Picnic"
        }
        // The list's members are the circle's two members.
        assertEquals(setOf("ann@example.com", "bob@example.com"), backend.sharedLists.values.single().members.toSet())
    }
}
