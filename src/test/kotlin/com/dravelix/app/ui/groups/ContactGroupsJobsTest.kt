/*
 * Robolectric tests cover contact groups across the app. They exercise the chip bar that filters
 * the home contact list and adds groups, and the group editor's generated or uploaded covers. They
 * also exercise the account settings' group manager, which reorders and deletes groups, and the
 * chat contact info's group check boxes. Each test seeds users, mutual access, groups and
 * memberships straight into the backend, drives the UI, and checks both the views and the backend
 * state. The last two tests share one setup helper, and the final one stops the backend to show
 * that a rejected group change is reverted in the UI.
 */
package com.dravelix.app.ui.groups

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity
import com.dravelix.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ContactGroupsJobsTest : AppTest() {

    /**
     * Chips are read from the RecyclerView's attached children, so only chips that are laid out
     * count, and each must be a TextView or the cast throws.
     */
    private fun MainActivity.chips(): List<TextView> {
        val bar = findViewById<RecyclerView>(R.id.groupFilterRecyclerView)
        return (0 until bar.childCount).map { bar.getChildAt(it) as TextView }
    }

    /**
     * Returns the names shown on the home list, read from each row's userName view in row order.
     */
    private fun MainActivity.contacts(): List<String> {
        val list = findViewById<LinearLayout>(R.id.userList)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.userName).text.toString() }
    }

    @Test
    fun theChipBarFiltersTheHomeListAndPlusCreatesAGroup() {
        // Each user's email is their lowercased name at example.com.
        for (name in listOf("Ann", "Bob", "Carl")) signUp("${name.lowercase()}@example.com", "secret", name)
        for (other in listOf("bob@example.com", "carl@example.com")) {
            // Access is keyed as owner>other and set in both directions, making each pair mutual
            // contacts.
            backend.access["ann@example.com>$other"] = true
            backend.access["$other>ann@example.com"] = true
        }
        backend.groups["ann@example.com"] = mutableListOf(Backend.Group("family", "Family"))
        // Only Bob is in Family; Carl belongs to no group, which the filter step relies on.
        backend.memberships["ann@example.com"] = mutableMapOf("bob@example.com" to listOf("family"))

        val home = openHome()
        // The bar shows All, then one chip per group, then the add chip +.
        waitUntil("the chips") { home.chips().map { it.text.toString() } == listOf("All", "Family", "+") }
        // The user's own account is not in the list; with All selected, both contacts show.
        waitUntil("both contacts") { home.contacts() == listOf("Bob", "Carl") }

        // Index 1 is the Family chip, which narrows the list to its one member.
        home.chips()[1].performClick()
        waitUntil("only Family") { home.contacts() == listOf("Bob") }

        // Index 2 is +, which opens the group editor dialog.
        home.chips()[2].performClick()
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<EditText>(R.id.groupEditorNameInput).setText("Work")
        editor.findViewById<TextView>(R.id.groupEditorSaveButton).performClick()
        waitUntil("the new group on the server") { backend.groups["ann@example.com"]!!.any { it.name == "Work" } }
        waitUntil("its chip") { home.chips().map { it.text.toString() } == listOf("All", "Family", "Work", "+") }
        // The new group is placed after the existing one with sortOrder 1, matching its chip's
        // place between Family and +.
        assertEquals(1, backend.groups["ann@example.com"]!!.single { it.name == "Work" }.sortOrder)
    }

    @Test
    fun aGeneratedCoverIsUsedForTheNewGroup() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        waitUntil("the chips") { home.chips().map { it.text.toString() } == listOf("All", "+") }
        home.chips()[1].performClick()
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<EditText>(R.id.groupEditorNameInput).setText("Sport")
        // The generated cover appears as a candidate row with a preview; it is used only after its
        // use button is tapped, before saving.
        editor.findViewById<View>(R.id.groupEditorGenerateButton).performClick()
        waitUntil("the generated candidate") { editor.findViewById<View>(R.id.groupEditorCandidateRow).visibility == View.VISIBLE }
        waitUntil("its preview") { editor.findViewById<ImageView>(R.id.groupEditorCoverPreview).drawable is BitmapDrawable }
        editor.findViewById<View>(R.id.groupEditorUseCandidateButton).performClick()
        editor.findViewById<View>(R.id.groupEditorSaveButton).performClick()
        waitUntil("the group with its cover") { backend.groups["ann@example.com"]!!.any { it.name == "Sport" && it.coverUrl != null } }
        // A generated cover is stored on the backend, so its URL starts with the backend's base
        // URL.
        assertTrue(backend.groups["ann@example.com"]!!.single().coverUrl!!.startsWith(backend.baseUrl))
    }

    @Test
    fun aPhotoChosenOnThePhoneIsUploadedAsTheNewGroupsCover() {
        signUp("ann@example.com", "secret", "Ann")
        val home = openHome()
        waitUntil("the chips") { home.chips().map { it.text.toString() } == listOf("All", "+") }
        home.chips()[1].performClick()
        val editor = ShadowDialog.getLatestDialog()
        editor.findViewById<EditText>(R.id.groupEditorNameInput).setText("Trips")
        editor.findViewById<View>(R.id.groupEditorChooseButton).performClick()
        // The picker answers with a photo from the phone.
        val photo = File(app.cacheDir, "trip.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Choose started an activity for a result; answering that intent with RESULT_OK and the
        // file's Uri returns the photo to the editor.
        val picker = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitUntil("the uploaded candidate") { editor.findViewById<View>(R.id.groupEditorCandidateRow).visibility == View.VISIBLE }
        editor.findViewById<View>(R.id.groupEditorUseCandidateButton).performClick()
        editor.findViewById<View>(R.id.groupEditorSaveButton).performClick()
        waitUntil("the group with its cover") { backend.groups["ann@example.com"]!!.any { it.name == "Trips" && it.coverUrl != null } }
        // The cover URL's last path segment is the id under which the backend stored the uploaded
        // image.
        val id = backend.groups["ann@example.com"]!!.single().coverUrl!!.substringAfterLast('/')
        // The stored image must equal the picked file byte for byte.
        assertTrue(backend.images[id]!!.contentEquals(photo.readBytes()))
    }

    @Test
    fun accountSettingsListsTheGroupsAndItsEditorMovesAndDeletesOne() {
        signUp("ann@example.com", "secret", "Ann")
        // Work carries sortOrder 1, so the two groups list as Family, then Work.
        backend.groups["ann@example.com"] = mutableListOf(Backend.Group("family", "Family"), Backend.Group("work", "Work", sortOrder = 1))
        val home = openHome()
        // The group manager is reached through the account screen, which is opened from the user
        // panel.
        home.click(R.id.currentUserPanel)
        waitUntil("the account screen") { home.findViewById<View>(R.id.contactGroupsButton) != null }
        home.click(R.id.contactGroupsButton)
        val manager = ShadowDialog.getLatestDialog()
        val rows = manager.findViewById<LinearLayout>(R.id.manageGroupsList)
        // Reads the manager's row names in row order; it is called again after each change to see
        // the list as it is then.
        fun names() = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.manageRowName).text.toString() }
        waitUntil("the group rows") { names() == listOf("Family", "Work") }
        // The second row is Work, and tapping it opens the editor filled with that group.
        rows.getChildAt(1).performClick()
        val editor = ShadowDialog.getLatestDialog()
        assertEquals("Work", editor.findViewById<EditText>(R.id.groupEditorNameInput).text.toString())

        editor.findViewById<View>(R.id.groupEditorMoveUpButton).performClick()
        // Server order is derived by sorting the groups by sortOrder, so moving up must change the
        // stored orders, not just the list on screen.
        fun order() = backend.groups["ann@example.com"]!!.sortedBy { it.sortOrder }.map { it.name }
        waitUntil("Work moved up on the server") { order() == listOf("Work", "Family") }
        waitUntil("and in the list") { names() == listOf("Work", "Family") }

        // Deleting asks for confirmation in an AlertDialog, and its positive button confirms.
        editor.findViewById<View>(R.id.groupEditorDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("Work deleted") { order() == listOf("Family") && names() == listOf("Family") }
    }

    /** Ann's chat with Bob, who is in her group Family of Family and Work; its contact info's group boxes. */
    private fun openBobsGroupBoxes(): Pair<MainActivity, android.app.Dialog> {
        // Bob is a mutual contact in Family only, while Work exists with no members.
        for (name in listOf("Ann", "Bob")) signUp("${name.lowercase()}@example.com", "secret", name)
        backend.access["ann@example.com>bob@example.com"] = true
        backend.access["bob@example.com>ann@example.com"] = true
        backend.groups["ann@example.com"] = mutableListOf(Backend.Group("family", "Family"), Backend.Group("work", "Work", sortOrder = 1))
        backend.memberships["ann@example.com"] = mutableMapOf("bob@example.com" to listOf("family"))
        val home = openHome()
        waitUntil("Bob's row") { home.contacts() == listOf("Bob") }
        // The first and only row is the contact's, and tapping it opens their chat.
        home.findViewById<LinearLayout>(R.id.userList).getChildAt(0).performClick()
        waitUntil("the chat with Bob") { home.findViewById<TextView>(R.id.chatPeerName)?.text == "Bob" }
        // The peer's avatar opens the contact info dialog, which holds the group check boxes.
        home.click(R.id.chatPeerAvatar)
        val info = ShadowDialog.getLatestDialog()
        waitUntil("a box for each group, Family ticked") { info.boxes() == listOf("Family" to true, "Work" to false) }
        return home to info
    }

    /**
     * Non-checkbox children of the group list are skipped; each box yields its label and ticked
     * state.
     */
    private fun android.app.Dialog.boxes(): List<Pair<String, Boolean>> {
        val list = findViewById<LinearLayout>(R.id.peerInfoGroupList)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it) as? CheckBox }.map { it.text.toString() to it.isChecked }
    }

    /**
     * Relies on the boxes being in group order, Family first and Work second, as the setup
     * helper's wait checked; the casts throw otherwise.
     */
    private fun android.app.Dialog.tickOnlyWorkAndSave() {
        val list = findViewById<LinearLayout>(R.id.peerInfoGroupList)
        (list.getChildAt(0) as CheckBox).isChecked = false
        (list.getChildAt(1) as CheckBox).isChecked = true
        findViewById<View>(R.id.peerInfoSaveButton).performClick()
    }

    @Test
    fun theChatsContactInfoPutsTheContactIntoGroups() {
        val (_, info) = openBobsGroupBoxes()
        info.tickOnlyWorkAndSave()
        // The save replaces the membership list rather than adding to it.
        waitUntil("Bob only in Work on the server") { backend.memberships["ann@example.com"]!!["bob@example.com"] == listOf("work") }
    }

    @Test
    fun aGroupChoiceTheServerDoesNotTakeIsUndone() {
        val (home, info) = openBobsGroupBoxes()
        // With the backend stopped, the save cannot reach the server.
        backend.stop()
        info.tickOnlyWorkAndSave()
        // The failure is reported with a toast.
        waitForToast("Could not update groups - try again")
        // Reopening the contact info shows the original ticks, so the unsaved choice was undone.
        home.click(R.id.chatPeerAvatar)
        assertEquals(listOf("Family" to true, "Work" to false), ShadowDialog.getLatestDialog().boxes())
    }
}
