/*
 * Drives the home screen under Robolectric against the test backend. Each test signs users up,
 * seeds access entries, circles or invitations on the backend, opens home, then polls the view
 * tree with waitUntil until rows, dialogs or backend state match. Server events reach the screen
 * only as pushes on a user's control stream, so a test that pushes first waits until
 * backend.streamCount shows Ann's stream is open. Rows are read by child index of plain
 * LinearLayouts, so many assertions depend on the order in which the screen lays its rows out.
 */
package com.dravelix.app.ui.users

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.data.SessionManager
import com.dravelix.app.data.UsersLocalStore
import com.dravelix.app.network.UserProfile
import com.dravelix.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class HomeScreenJobsTest : AppTest() {

    /**
     * Reads the text of view nameId in every child of listId, in child order. A child without
     * nameId makes findViewById return null and throws, so use it only on lists whose rows share
     * one layout.
     */
    private fun MainActivity.names(listId: Int, nameId: Int): List<String> {
        val list = findViewById<LinearLayout>(listId)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(nameId).text.toString() }
    }

    /** The merged home list: a contact's name, or a circle card's title. */
    private fun MainActivity.homeRows(): List<String> {
        val list = findViewById<LinearLayout>(R.id.userList)
        return (0 until list.childCount).map {
            val row = list.getChildAt(it)
            (row.findViewById<TextView>(R.id.userName) ?: row.findViewById(R.id.circleCardName)).text.toString()
        }
    }

    @Test
    fun homeListShowsContactsAndInvitationsAndFollowsTheControlStream() {
        for (name in listOf("Ann", "Bob", "Carl", "Dan")) signUp("${name.lowercase()}@example.com", "secret", name)
        // Entries read granter>grantee. Ann and Bob grant each other, so the test expects Bob
        // among the contacts. Carl grants Ann but not the reverse, so the test expects him only as
        // a pending invitation.
        backend.access["ann@example.com>bob@example.com"] = true
        backend.access["bob@example.com>ann@example.com"] = true
        backend.access["carl@example.com>ann@example.com"] = true
        val home = openHome()
        waitUntil("Bob among the contacts") { home.names(R.id.userList, R.id.userName) == listOf("Bob") }
        assertEquals(listOf("Carl invite you"), home.names(R.id.pendingUserList, R.id.pendingUserName))

        // A push made before Ann's stream is open would reach nobody, so the test waits for the
        // stream before Dan's request.
        waitUntil("Ann's control stream") { backend.streamCount("ann@example.com") > 0 }
        val body = "{\"targetUserId\":\"ann@example.com\",\"allowed\":true}"
        // The request is made as Dan, granting Ann. The pending row must then appear on the
        // already open home, with no reopen, so it must arrive through the stream.
        assertEquals(200, request("POST", "/api/user-access", body, asEmail = "dan@example.com"))
        waitUntil("Dan's invitation, without a reload") {
            home.names(R.id.pendingUserList, R.id.pendingUserName) == listOf("Carl invite you", "Dan invite you")
        }

        // A message from Bob, as the stand-in announces it, patches his row.
        val activity = mapOf("from_user_id" to "bob@example.com", "to_user_id" to "ann@example.com", "type" to "message", "text" to "Hi Ann")
        backend.push("ann@example.com", "activity", activity)
        // The row is captured once and read again inside the wait, so the message must update this
        // same view. A list rebuilt with new row views would leave the captured one stale and time
        // out.
        val bobRow = home.findViewById<LinearLayout>(R.id.userList).getChildAt(0)
        waitUntil("Bob's last message") { bobRow.findViewById<TextView>(R.id.userActivityText).text.toString() == "Hi Ann" }
    }

    @Test
    fun presenceMessageAndFinishedCallEventsPatchTheContactsRow() {
        for (name in listOf("Ann", "Bob")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.access["ann@example.com>bob@example.com"] = true
        backend.access["bob@example.com>ann@example.com"] = true
        val home = openHome()
        waitUntil("Bob's row") { home.names(R.id.userList, R.id.userName) == listOf("Bob") }
        waitUntil("Ann's control stream") { backend.streamCount("ann@example.com") > 0 }
        // Unlike bobRow above, the row is looked up again on every call, so these checks hold
        // whether the screen patches the row or inflates it anew.
        fun row() = home.findViewById<LinearLayout>(R.id.userList).getChildAt(0)
        fun activity() = row().findViewById<TextView>(R.id.userActivityText).text.toString()

        backend.push("ann@example.com", "presence-updated", mapOf("id" to "bob@example.com", "email" to "bob@example.com", "is_online" to true))
        waitUntil("Bob online") { row().findViewById<TextView>(R.id.userLastSeenText).text.toString() == "Online" }

        // The text has two lines, and only the part before the newline is expected on the row.
        backend.push("ann@example.com", "new-message", mapOf("id" to "m1", "senderId" to "bob@example.com", "messageText" to "Lunch?\nAt noon"))
        waitUntil("his first line") { activity() == "Lunch?" }

        // A call still ringing leaves the row (the presence event after it shows it was handled);
        // a declined one shows as a call.
        val call = mapOf("id" to "c1", "callerId" to "bob@example.com", "calleeId" to "ann@example.com")
        backend.push("ann@example.com", "call-updated", call + ("status" to "ringing"))
        backend.push("ann@example.com", "presence-updated", mapOf("id" to "bob@example.com", "email" to "bob@example.com"))
        // This presence push has no is_online field, and the row leaving "Online" is what the test
        // treats as the sign that the ringing push before it was handled.
        waitUntil("Bob offline") { row().findViewById<TextView>(R.id.userLastSeenText).text.toString() != "Online" }
        assertEquals("Lunch?", activity())
        // The same call id, now declined, replaces the message text with "Call" and shows the call
        // icon.
        backend.push("ann@example.com", "call-updated", call + ("status" to "declined"))
        waitUntil("the call") { activity() == "Call" }
        assertEquals(View.VISIBLE, row().findViewById<View>(R.id.userActivityCallIcon).visibility)
    }

    @Test
    fun circlesAndContactsAreListedByLatestActivity() {
        for (name in listOf("Ann", "Bob")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.access["ann@example.com>bob@example.com"] = true
        backend.access["bob@example.com>ann@example.com"] = true
        fun circle(id: String, name: String, at: String) =
            mapOf("id" to id, "creatorId" to "ann@example.com", "name" to name, "isActive" to true, "myStatus" to "accepted",
                "memberIds" to listOf("ann@example.com", "bob@example.com"), "lastMessageAt" to at)
        // Choir's lastMessageAt is later than Hikers', so the expected order puts Choir first. The
        // contact Bob, with no seeded activity, comes after both circles.
        backend.circles["ann@example.com"] = mutableListOf(circle("h", "Hikers", "2026-12-01T10:00:00Z"), circle("c", "Choir", "2026-12-10T10:00:00Z"))
        val home = openHome()
        // Circle cards are read by their title, which carries the "GROUP: " prefix.
        waitUntil("circles and contacts, newest first") { home.homeRows() == listOf("GROUP: Choir", "GROUP: Hikers", "Bob") }
    }

    @Test
    fun aCircleInvitationIsAcceptedOnHomeAndTheCircleLeftInFindFriends() {
        for (name in listOf("Ann", "Bob")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.circleInvites["ann@example.com"] =
            mutableListOf(mapOf("circleId" to "choir", "name" to "Choir", "creatorId" to "bob@example.com", "creatorName" to "Bob"))
        val home = openHome()
        val invites = home.findViewById<LinearLayout>(R.id.usersCircleInvitesList)
        waitUntil("Bob's invitation") { invites.childCount == 1 }
        assertEquals("Choir", invites.getChildAt(0).findViewById<TextView>(R.id.circleInviteName).text.toString())
        // Switching the invitation on accepts it. The wait needs the invitation row gone and the
        // circle card shown at the same time.
        invites.getChildAt(0).findViewById<Switch>(R.id.circleInviteSwitch).isChecked = true
        waitUntil("the circle on home") { invites.childCount == 0 && home.homeRows() == listOf("GROUP: Choir") }

        home.click(R.id.findFriendsButton)
        // Find friends opens as a dialog, taken as the latest one shown, and its current-friends
        // list includes the joined circle.
        val friends = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.findFriendsCurrentFriendsList)
        waitUntil("the circle among the friends") { friends.childCount == 1 }
        // Switching the circle off here leaves it. The backend then records myStatus "left" for
        // Ann's only circle, and home drops the card.
        friends.getChildAt(0).findViewById<Switch>(R.id.resultAccessSwitch).isChecked = false
        // Both !! and single() make the check fail, rather than wait, if Ann has no circle list or
        // it holds other than exactly one entry.
        waitUntil("the circle left") { backend.circles["ann@example.com"]!!.single()["myStatus"] == "left" }
        waitUntil("the circle gone from home") { home.homeRows().isEmpty() }
    }

    @Test
    fun thePhonesBackReturnsEachScreenToWhereItWasOpenedFromAndLeavesTheAppFromHome() {
        annWithContacts("Bob")
        val home = openHome()
        // Presses the system Back, then waits until the fragment in fragmentContainer passes
        // screen. A null fragment is passed through, so screen decides what counts.
        fun back(to: String, screen: (androidx.fragment.app.Fragment?) -> Boolean) {
            home.onBackPressedDispatcher.onBackPressed()
            waitUntil(to) { screen(home.supportFragmentManager.findFragmentById(R.id.fragmentContainer)) }
        }
        home.openChatWith("Bob")
        back("home") { it is UsersFragment }
        // The home list inflates its rows again, and a row still opens its chat.
        home.openChatWith("Bob")
        home.click(R.id.chatLocationButton)
        waitUntil("Bob's location screen") { home.findViewById<TextView>(R.id.locationScreenTitle)?.text == "Bob" }
        // Back from the location screen must return to the chat, not home. Its title view must
        // also be gone from the hierarchy.
        home.onBackPressedDispatcher.onBackPressed()
        waitUntil("the chat again") { home.findViewById<TextView>(R.id.chatPeerName)?.text == "Bob" }
        assertEquals(null, home.findViewById<View>(R.id.locationScreenTitle))

        // The chat's own arrow goes home and leaves nothing for Back: one home list, whose rows open their chats.
        home.click(R.id.chatBackButton)
        // Advances the paused main looper by 800 ms, so work the arrow posted with a delay up to
        // then runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        waitUntil("home") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment }
        home.openChatWith("Bob")
        back("home") { it is UsersFragment }
        // Exactly one UsersFragment in the manager shows the chat's arrow did not stack a second
        // home under the first.
        assertEquals(1, home.supportFragmentManager.fragments.count { it is UsersFragment })
        home.openChatWith("Bob")
        back("home") { it is UsersFragment }

        home.click(R.id.phoneCallButton)
        waitUntil("the dialer") { home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is com.dravelix.app.ui.dialer.DialerFragment }
        back("home") { it is UsersFragment }
        home.click(R.id.currentUserPanel)
        home.click(R.id.openAiSettingsButton)
        back("account settings") { it is com.dravelix.app.ui.account.AccountSettingsFragment }
        back("home") { it is UsersFragment }
        // With nothing left to pop, Back on home finishes the activity.
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun withoutContactsTheHomeScreenShowsItsEmptyState() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        // Ann has no contacts, circles or invitations, so the empty state must show and the
        // contact list stay empty.
        waitUntil("the empty state") { home.findViewById<View>(R.id.usersEmptyState).visibility == View.VISIBLE }
        assertEquals(0, home.findViewById<LinearLayout>(R.id.userList).childCount)
    }

    @Test
    fun theHomeScreenAsksForEachPermissionInTurnAndThenForTheRingOnALockedScreen() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        // Permissions are asked one at a time: each expected one must be the only one in the
        // latest request, and it is granted before the next is asked.
        for (permission in listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)) {
            assertEquals(permission, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
            home.answerPermissions(granted = true)
        }
        // Only after both grants does the alert with this title appear.
        assertEquals("One more step for reliable calls", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun findFriendsSearchesByEmailAndGrantsAccessWithTheSwitch() {
        signUp("ann@example.com", "secret", "Ann")
        signUp("bob@example.com", "secret", "Bob")
        val home = openHome()
        home.click(R.id.findFriendsButton)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.findFriendsSearchInput).setText("bob@example.com")
        // The search is by the exact address typed. Ann's own address is not expected among the
        // results here.
        dialog.findViewById<View>(R.id.findFriendsSearchButton).performClick()
        val results = dialog.findViewById<LinearLayout>(R.id.findFriendsResultsList)
        waitUntil("Bob found") { results.childCount == 1 }
        assertEquals("Bob", results.getChildAt(0).findViewById<TextView>(R.id.resultName).text.toString())
        // Switching the result on grants Ann's access to Bob, checked on the backend rather than
        // on the screen.
        results.getChildAt(0).findViewById<Switch>(R.id.resultAccessSwitch).isChecked = true
        waitUntil("Ann allows Bob") { backend.allows("ann@example.com", "bob@example.com") }
    }

    @Test
    fun findFriendsListsCurrentFriendsWithDisabledOnesAndRevokesWithTheSwitch() {
        for (name in listOf("Ann", "Bob", "Carl")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.access["ann@example.com>bob@example.com"] = true
        // A false entry is still listed as a friend, with its switch off, as the assertion on Carl
        // checks.
        backend.access["ann@example.com>carl@example.com"] = false
        val home = openHome()
        home.click(R.id.findFriendsButton)
        val friends = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.findFriendsCurrentFriendsList)
        waitUntil("both friends") { friends.childCount == 2 }
        // Rows are keyed by name, so the checks do not depend on the order the dialog lists them
        // in.
        val rows = (0 until friends.childCount).map { friends.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.resultName).text.toString() }
        assertEquals(setOf("Bob", "Carl"), rows.keys)
        assertFalse(rows.getValue("Carl").findViewById<Switch>(R.id.resultAccessSwitch).isChecked)
        rows.getValue("Bob").findViewById<Switch>(R.id.resultAccessSwitch).isChecked = false
        waitUntil("Bob's access revoked") { !backend.allows("ann@example.com", "bob@example.com") }
    }

    @Test
    fun anInvitationIsAcceptedWithItsSwitchAndAContactRemovedByLongPress() {
        for (name in listOf("Ann", "Bob", "Carl")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.access["ann@example.com>bob@example.com"] = true
        backend.access["bob@example.com>ann@example.com"] = true
        backend.access["carl@example.com>ann@example.com"] = true
        val home = openHome()
        waitUntil("Carl's invitation") { home.names(R.id.pendingUserList, R.id.pendingUserName).size == 1 }
        // Accepting the pending invitation grants Ann's access to Carl, who becomes mutual and
        // moves into the contacts.
        home.findViewById<LinearLayout>(R.id.pendingUserList).getChildAt(0)
            .findViewById<Switch>(R.id.pendingUserAccessSwitch).isChecked = true
        waitUntil("Carl among the contacts") { home.names(R.id.userList, R.id.userName) == listOf("Bob", "Carl") }
        assertTrue(backend.allows("ann@example.com", "carl@example.com"))

        // Child 0 is Bob, per the expected order above. A long press opens the remove dialog, and
        // confirming must revoke Ann's access to him.
        home.findViewById<LinearLayout>(R.id.userList).getChildAt(0).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.removeContactConfirmButton).performClick()
        waitUntil("Bob removed") { home.names(R.id.userList, R.id.userName) == listOf("Carl") }
        assertFalse(backend.allows("ann@example.com", "bob@example.com"))
    }

    /** The phone's address book, as the contacts provider serves it. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores uri, selection, args and sort, so every query gets the same two rows. addRow
         * throws unless the projection has exactly three columns, and values are matched to them
         * by position: id, name, number.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                addRow(arrayOf("1", "Eve Example", "+1 555 0100"))
                addRow(arrayOf("2", "Frank Example", "+1 555 0111"))
            }
        /**
         * Writes are not supported: type and insert give null, and delete and update report zero
         * rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun aPhoneContactIsInvitedWithAFiveDayLinkAndTheServersTextThroughTheShareChooser() {
        signUp("ann@example.com", "secret", "Ann")
        // Registers PhoneBook under the contacts authority, so the app's contact query reaches
        // these two rows.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        // Granting READ_CONTACTS up front means no permission prompt stands between the button and
        // the list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val home = openHome()
        home.click(R.id.findFriendsButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.findFriendsPhoneContactsButton).performClick()
        val contacts = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.phoneContactsList)
        waitUntil("the phone's contacts") { contacts.childCount == 2 }
        // Child 1 is Frank Example, the second row PhoneBook returns.
        contacts.getChildAt(1).performClick()

        val share = ShadowDialog.getLatestDialog()
        val message = share.findViewById<EditText>(R.id.inviteShareMessageInput)
        waitUntil("the invitation text") { message.visibility == View.VISIBLE }
        val invitation = backend.invitations.single()
        // 432000 s is 5 × 86 400 s, the five days in the test's name. The guest name is the picked
        // contact's.
        assertEquals(listOf(432000L, "Frank Example"), listOf(invitation["accessDurationSeconds"], invitation["guestName"]))
        // The message is expected to be built from Ann's display name and the link the backend
        // stored for the invitation.
        assertEquals("Ann invites you to talk on Connector: ${invitation["link"]}", message.text.toString())

        share.findViewById<View>(R.id.inviteShareSendButton).performClick()
        // nextStartedActivity takes the first intent the activity started, which must be a chooser
        // wrapping the send intent in EXTRA_INTENT.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(message.text.toString(), sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aStoredSessionOpensOnTheHomeScreenWithTheCachedListWhileTheServerIsAway() {
        signUp("ann@example.com", "secret", "Ann")
        // Stores a session as if Ann had signed in earlier, so launch() can open straight on home
        // without a login.
        SessionManager(app).apply {
            saveAuthToken(tokenOf("ann@example.com"))
            saveCurrentUserId("ann@example.com")
            saveCurrentUserName("Ann")
        }
        runBlocking {
            // Seeds the local cache with Bob as a mutual contact. This is the only source the list
            // can fill from once the server stops.
            UsersLocalStore.save(app, "ann@example.com", listOf(UserProfile(id = "bob", email = "bob@example.com", displayName = "Bob", accessStatus = "mutual")))
        }
        // Stopping the backend before launch means any row shown must come from the cache.
        backend.stop()

        val home = launch()
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment)
        waitUntil("the cached list") { home.homeRows() == listOf("Bob") }
    }

    @Test
    fun theStatusDotFollowsTheControlRoute() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        val dot = home.findViewById<View>(R.id.serverStatusDot)
        // Reads the default colour of the dot's GradientDrawable. A null colour fails the
        // comparison, so the wait simply keeps polling.
        fun dotColor() = (dot.background as GradientDrawable).color?.defaultColor
        // The watch reads the route every 3 s and flips at most once in 15 s of real time.
        waitUntil("the online dot", timeoutMs = 25_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // The expected value is the colour the test takes as the online state.
            dotColor() == 0xFF43A047.toInt()
        }
    }

    @Test
    @Config(qualifiers = "w840dp-h600dp")
    fun onAWideScreenAContactsChatOpensBesideTheListAndItsBackButtonClosesIt() {
        for (name in listOf("Ann", "Bob")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.access["ann@example.com>bob@example.com"] = true
        backend.access["bob@example.com>ann@example.com"] = true
        val home = openHome()
        waitUntil("Bob's row") { home.homeRows() == listOf("Bob") }
        home.findViewById<LinearLayout>(R.id.userList).getChildAt(0).performClick()
        waitUntil("the chat beside the list") { home.isChatInSidePane() && home.findViewById<TextView>(R.id.chatPeerName)?.text == "Bob" }
        // The chat opens beside the list, so the main container must still hold home.
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is UsersFragment)

        home.click(R.id.chatBackButton)
        // Lets the delayed work posted by the back arrow run before the pane and placeholder are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertFalse(home.isChatInSidePane())
        // With the chat closed, the side pane falls back to its placeholder.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.detailPlaceholder).visibility)
    }
}
