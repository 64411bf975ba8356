/*
 * Covers circle management from Find friends: creating a circle with invitations, membership
 * changes, location sharing, the circle's photo, closing and deleting, the free plan's one-circle
 * limit, leaving, a closed circle's card, and a membership change the server refuses. Find
 * friends, the manage modal and each confirmation are dialogs fetched with
 * ShadowDialog.getLatestDialog, so each helper returns whichever dialog opened last and the order
 * of taps decides which one a test holds. Server state is checked directly on the circle objects
 * in the backend after the app's requests.
 */
package com.dravelix.app.ui.circle

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CirclesJobsTest : AppTest() {

    /** The rows of a list of find_friend_result_item rows, by name. */
    private fun LinearLayout.row(name: String): View? = (0 until childCount).map { getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.resultName)?.text == name }

    /** Find friends, and the circle's row there. */
    private fun MainActivity.openFindFriends(): Dialog {
        click(R.id.findFriendsButton)
        return ShadowDialog.getLatestDialog()
    }

    /** The circle's manage modal, from its row in Find friends. */
    private fun Dialog.manage(circle: String): Dialog {
        val friends = findViewById<LinearLayout>(R.id.findFriendsCurrentFriendsList)
        // A circle's row in the friends list is named with a GROUP: prefix.
        waitUntil("the circle's row") { friends.row("GROUP: $circle") != null }
        friends.row("GROUP: $circle")!!.performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Taps the positive button of the latest dialog, which has to be an AlertDialog; used after
     * each action that asks for confirmation.
     */
    private fun confirmLatest() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun aCircleIsCreatedWithAnInvitationAndItsCreatorManagesAndDeletesIt() {
        annWithContacts("Bob", "Carl")
        val home = openHome()
        val find = home.openFindFriends()
        find.findViewById<View>(R.id.findFriendsCreateCircleButton).performClick()
        val create = ShadowDialog.getLatestDialog()
        val friends = create.findViewById<LinearLayout>(R.id.createCircleFriendsList)
        waitUntil("the friends to invite") { friends.row("Bob") != null && friends.row("Carl") != null }
        // Only Bob is switched on, so the toast counts one invitation.
        friends.row("Bob")!!.findViewById<Switch>(R.id.resultAccessSwitch).isChecked = true
        create.findViewById<EditText>(R.id.createCircleNameInput).setText("Hikers")
        create.findViewById<EditText>(R.id.createCircleCommentInput).setText("Sunday walks")
        create.findViewById<View>(R.id.createCircleSaveButton).performClick()
        waitForToast("Circle created - 1 invitation(s) sent")
        val circle = backend.circleGroups.values.single()
        // The creator is accepted at once and the invitee is pending.
        assertEquals(mapOf("ann@example.com" to "accepted", "bob@example.com" to "pending"), circle.status.toMap())
        assertEquals(200, request("POST", "/api/circles/${circle.id}/accept", "", "bob@example.com"))

        // Find friends opened again shows the circle as it is now.
        find.dismiss()
        val modal = home.openFindFriends().manage("Hikers")
        waitUntil("two members") { modal.findViewById<TextView>(R.id.circleManageSubtitle).text.startsWith("2 members") }
        val members = modal.findViewById<LinearLayout>(R.id.circleManageFriendsList)
        waitUntil("the membership switches") { members.row("Carl") != null }
        members.row("Carl")!!.findViewById<Switch>(R.id.resultAccessSwitch).performClick()
        waitForToast("Carl invited")
        assertEquals("pending", circle.status["carl@example.com"])
        modal.findViewById<Switch>(R.id.circleManageShareSwitch).performClick()
        waitUntil("Ann sharing her location") { "ann@example.com" in circle.sharing }

        // The creator's photo for the circle, from the phone's gallery.
        (modal.findViewById<View>(R.id.circleManagePlaceholder).parent as View).performClick()
        val photo = java.io.File(app.cacheDir, "hikers.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        val picker = org.robolectric.Shadows.shadowOf(home).nextStartedActivityForResult
        org.robolectric.Shadows.shadowOf(home).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(photo)))
        waitUntil("the circle's photo shown") { circle.avatarUrl != null && modal.findViewById<android.widget.ImageView>(R.id.circleManageAvatar).drawable != null }
        // The uploaded bytes equal the file's bytes: the 16 by 16 PNG is sent as written.
        assertTrue(backend.uploads[circle.avatarUrl!!.substringAfterLast('/')]!!.contentEquals(photo.readBytes()))

        modal.findViewById<Switch>(R.id.circleManageActiveSwitch).performClick()
        // Turning the active switch off needs confirmation before the circle closes.
        confirmLatest()
        waitUntil("the circle closed") { !circle.isActive }

        // A new Find friends, whose list shows the closed circle.
        val again = home.openFindFriends()
        again.manage("Hikers").findViewById<View>(R.id.circleManageDeleteButton).performClick()
        confirmLatest()
        waitUntil("the circle deleted") { backend.circleGroups.isEmpty() }

        // A FREE account has one circle of its own: the second offers the upgrade.
        request("POST", "/api/circles", "{\"name\":\"Choir\"}", "ann@example.com")
        again.findViewById<View>(R.id.findFriendsCreateCircleButton).performClick()
        val second = ShadowDialog.getLatestDialog()
        second.findViewById<EditText>(R.id.createCircleNameInput).setText("Runners")
        second.findViewById<View>(R.id.createCircleSaveButton).performClick()
        waitUntil("the upgrade offer") { ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.premiumUpgradeReasonText) != null }
        // Still one circle: Choir.
        assertEquals(1, backend.circleGroups.size)
    }

    @Test
    fun aMemberLeavesACirclePermanentlyAndAClosedCardOnlyExplains() {
        annWithContacts("Bob")
        // Bob has paid for more than one circle (set by the test alone).
        backend.plans["bob@example.com"] = "PREMIUM_1"
        request("POST", "/api/circles", "{\"name\":\"Choir\",\"memberIds\":[\"ann@example.com\"]}", "bob@example.com")
        request("POST", "/api/circles", "{\"name\":\"Book club\",\"memberIds\":[\"ann@example.com\"]}", "bob@example.com")
        // Sorted by name, Book club comes before Choir, so index 1 is Choir and index 0 Book club.
        val (choir, books) = backend.circleGroups.values.sortedBy { it.name }.let { it[1] to it[0] }
        request("POST", "/api/circles/${choir.id}/accept", "", "ann@example.com")
        request("POST", "/api/circles/${books.id}/accept", "", "ann@example.com")
        // Bob closes Book club before Ann's home list loads.
        request("PUT", "/api/circles/${books.id}/active", "{\"enabled\":false}", "bob@example.com")
        val home = openHome()
        val list = home.findViewById<LinearLayout>(R.id.userList)
        fun card(name: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { v -> v.findViewById<TextView>(R.id.circleCardName)?.text?.contains(name) == true }
        waitUntil("the closed circle's card") { card("Book club") != null }
        card("Book club")!!.performClick()
        // A closed circle's card only shows this toast.
        assertEquals("Book club is closed. Switch it back on in Find Friends.", ShadowToast.getTextOfLatestToast())

        val modal = home.openFindFriends().manage("Choir")
        // Ann is a member, not the creator, so the delete button is not visible.
        assertFalse(modal.findViewById<View>(R.id.circleManageDeleteButton).visibility == View.VISIBLE)
        modal.findViewById<View>(R.id.circleManageLeaveButton).performClick()
        confirmLatest()
        waitForToast("You left Choir")
        // Leaving changes Ann's status only; Bob stays accepted.
        assertEquals("left", choir.status["ann@example.com"])
        assertTrue(choir.status["bob@example.com"] == "accepted")
    }

    @Test
    fun aMembershipChangeTheServerRefusesIsUndoneOnceWithoutTheOppositeChange() {
        annWithContacts("Bob")
        // Ann's own circle, with Bob not yet in it.
        request("POST", "/api/circles", "{\"name\":\"Hikers\"}", "ann@example.com")
        val home = openHome()
        val members = home.openFindFriends().manage("Hikers").findViewById<LinearLayout>(R.id.circleManageFriendsList)
        waitUntil("Bob's switch") { members.row("Bob") != null }
        // Stopped after the switches have loaded, so only the membership change fails.
        backend.stop()
        val bob = members.row("Bob")!!.findViewById<Switch>(R.id.resultAccessSwitch)
        bob.performClick()
        waitForToast("Could not change membership")
        // The toast count after the first failure; the loop below gives any further requests time
        // to run and fail.
        val toasts = ShadowToast.shownToastCount()
        // Twenty rounds of a 25 ms real sleep and a looper drain, about half a second in all.
        repeat(20) { Thread.sleep(25); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle() }
        // Another screen may say once that the server is away; a change sent back and forth toasts on every turn.
        assertTrue(ShadowToast.shownToastCount() - toasts <= 1)
        // The switch is back off and still enabled for another try.
        assertFalse(bob.isChecked)
        assertTrue(bob.isEnabled)
    }
}
