/*
 * Robolectric tests cover shared lists inside a private chat. The first test creates a list from
 * the chat's card menu, adds items with values, units and an uploaded photo, ticks and unticks an
 * item, and deletes the list together with its card. The second test opens an item's detail, which
 * takes responses, caches the item locally and follows the other member's changes live. The other
 * member acts through direct backend requests, while the user acts through the UI. Helpers walk
 * dialog view trees, tap the clickable ancestor of a text, and open the list's detail dialog from
 * the last card in the chat.
 */
package com.dravelix.app.ui.sharedlist

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.AppTest
import com.dravelix.app.R
import com.dravelix.app.data.local.AppDatabase
import com.dravelix.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class SharedListJobsTest : AppTest() {

    /** Ann's chat with Bob, opened from her home list. */
    private fun openBobsChat(): MainActivity {
        annWithContacts("Bob")
        return openHome().apply { openChatWith("Bob") }
    }

    /**
     * Returns a depth-first pre-order list of a view and all its descendants.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun Dialog.views() = views(window!!.decorView)

    /** Taps the text [text], or the row around it that takes the tap. */
    private fun Dialog.tap(text: String) = generateSequence<View>(views().filterIsInstance<TextView>().first { it.text.toString() == text }) { it.parent as? View }
        .first { it.hasOnClickListeners() }.performClick()

    /**
     * Unlike the plain tree walk, only views shown on screen count: isShown is false if the view
     * or any ancestor is not visible.
     */
    private fun Dialog.texts() = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * single() throws unless the backend holds exactly one shared list.
     */
    private fun list() = backend.sharedLists.values.single()
    /**
     * Items belong to the list through their parentId.
     */
    private fun items() = backend.listItems.filter { it.parentId == list().id }

    /** The list's detail dialog, opened from its card in the chat. */
    private fun MainActivity.openCard(): Dialog {
        val chat = findViewById<RecyclerView>(R.id.chatMessageList)
        // Each evaluation scrolls to the last message and idles the main looper so its view holder
        // is bound; the title is null until that row is laid out.
        val card = {
            val last = chat.adapter!!.itemCount - 1
            chat.scrollToPosition(last)
            shadowOf(Looper.getMainLooper()).idle()
            chat.findViewHolderForAdapterPosition(last)?.itemView?.findViewById<TextView>(R.id.sharedListCardTitle)
        }
        // The list's card is expected to be the newest message in the chat.
        waitUntil("the card in the chat") { card()?.text == "Groceries" }
        card()!!.performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * For each item row, the second TextView in tree order is its label; the first is the check
     * box used in the first test.
     */
    private fun Dialog.itemLabels() = findViewById<LinearLayout>(R.id.sharedListDetailItemsContainer).let { rows ->
        (0 until rows.childCount).map { views(rows.getChildAt(it)).filterIsInstance<TextView>()[1].text.toString() }
    }

    @Test
    fun aListIsCreatedInTheChatFilledWithItemsCheckedAndDeleted() {
        val chat = openBobsChat()
        // The other member's message comes first, so after the list is deleted, exactly this
        // message should remain.
        request("POST", "/api/messages", "{\"receiverId\":\"ann@example.com\",\"text\":\"Shopping?\"}", "bob@example.com")
        chat.findViewById<View>(R.id.chatCardButton).performClick()
        // The card menu offers List, and its row is tapped through the label's clickable ancestor.
        ShadowDialog.getLatestDialog().tap("List")
        val create = ShadowDialog.getLatestDialog()
        create.findViewById<View>(R.id.sharedListCreateSubmitButton).performClick()
        // Submitting without a title is refused with this toast.
        assertEquals("Title is required", ShadowToast.getTextOfLatestToast())
        create.type(R.id.sharedListTitleInput, "Groceries")
        create.type(R.id.sharedListDescriptionInput, "For Sunday")
        create.findViewById<View>(R.id.sharedListCreateSubmitButton).performClick()

        // A new list goes straight on to its first item.
        waitUntil("the first item's dialog") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.sharedListItemTextInput) != null }
        val first = ShadowDialog.getLatestDialog()
        first.type(R.id.sharedListItemTextInput, "Milk")
        first.type(R.id.sharedListItemValueInput, "2")
        first.type(R.id.sharedListItemUnitInput, "l")
        first.findViewById<View>(R.id.sharedListItemSubmitButton).performClick()
        // The item's text field holds its name and is read as a string.
        waitUntil("Milk on the server") { items().singleOrNull()?.fields?.get("text")?.asString == "Milk" }
        assertEquals("For Sunday", list().description)

        val detail = chat.openCard()
        // The label joins text, value and unit as Milk — 2 · l.
        waitUntil("the list's items") { detail.itemLabels() == listOf("Milk — 2 · l") }
        assertTrue(detail.texts().containsAll(listOf("Groceries", "For Sunday")))

        // A second item with a photo from the gallery, uploaded before it is sent.
        detail.findViewById<View>(R.id.sharedListDetailAddItemButton).performClick()
        val second = ShadowDialog.getLatestDialog()
        second.type(R.id.sharedListItemTextInput, "Bread")
        second.findViewById<View>(R.id.sharedListItemPhotoButton).performClick()
        // ImageIO writes a real 60×40 PNG to the cache dir for the gallery result.
        val photo = File(app.cacheDir, "bread.png").also { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", it) }
        val picker = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The photo is uploaded before the item is sent, and the status text confirms that the
        // upload finished.
        waitUntil("the photo uploaded") { second.findViewById<TextView>(R.id.sharedListItemMediaStatus).text == "Photo attached" }
        second.findViewById<View>(R.id.sharedListItemSubmitButton).performClick()
        // An item with a photo and no value shows a camera mark after its text.
        waitUntil("Bread with its photo") { detail.itemLabels() == listOf("Milk — 2 · l", "Bread 📷") }
        // The item's photoUrl ends with the id under which the backend stored the image.
        assertNotNull(backend.images[items()[1].fields["photoUrl"].asString.substringAfterLast('/')])

        // The box ticks Milk on the server; a second tap unticks it.
        val box = { views(detail.findViewById<LinearLayout>(R.id.sharedListDetailItemsContainer).getChildAt(0)).filterIsInstance<TextView>()[0] }
        // The box is the first TextView of the first row, and it is looked up fresh on each tap.
        box().performClick()
        waitUntil("Milk checked") { items()[0].checked }
        box().performClick()
        waitUntil("Milk unchecked") { !items()[0].checked }

        detail.findViewById<View>(R.id.sharedListDetailDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting the list also deletes its card message, leaving only the earlier text message.
        waitUntil("the list and its card gone") { backend.sharedLists.isEmpty() && backend.messages.singleOrNull()?.text == "Shopping?" }
        // The chat then holds a single message.
        waitUntil("the card gone from the chat") { chat.findViewById<RecyclerView>(R.id.chatMessageList).adapter!!.itemCount == 1 }
    }

    @Test
    fun anItemsDetailTakesResponsesIsKeptOnThePhoneAndBobsChangesArriveLive() {
        val chat = openBobsChat()
        // The other member creates the list in the private chat with the user and adds Milk, both
        // through the backend's API.
        request("POST", "/api/shared-lists", "{\"chatType\":\"private\",\"peerId\":\"ann@example.com\",\"title\":\"Groceries\"}", "bob@example.com")
        request("POST", "/api/shared-lists/${list().id}/items", "{\"text\":\"Milk\"}", "bob@example.com")
        val detail = chat.openCard()
        waitUntil("Bob's item") { detail.itemLabels() == listOf("Milk") }

        detail.tap("Milk")
        val item = ShadowDialog.getLatestDialog()
        waitUntil("the item's detail") { item.findViewById<TextView>(R.id.sharedListItemDetailLine).text == "Milk" }
        // The meta line begins with the item author's name.
        assertTrue(item.findViewById<TextView>(R.id.sharedListItemDetailMeta).text.startsWith("Bob · "))
        // Opening the item stores its JSON in the app's local database, keyed by the user and the
        // item id.
        val cached = runBlocking { AppDatabase.getInstance(app).sharedListItemDetailDao().get("ann@example.com", items()[0].id) }
        assertTrue(cached!!.json.contains("\"text\":\"Milk\""))

        item.findViewById<View>(R.id.sharedListItemDetailAddResponseButton).performClick()
        val answer = ShadowDialog.getLatestDialog()
        answer.findViewById<View>(R.id.sharedListResponseSubmitButton).performClick()
        // A response with no field filled in is refused with this toast.
        assertEquals("At least one field is required", ShadowToast.getTextOfLatestToast())
        answer.type(R.id.sharedListResponseTextInput, "Got it")
        answer.findViewById<View>(R.id.sharedListResponseCheckedBox).performClick()
        answer.findViewById<View>(R.id.sharedListResponseSubmitButton).performClick()
        // A response with its checked box set also checks the item itself.
        waitUntil("the response, which checks Milk") { backend.listResponses.singleOrNull()?.checked == true && items()[0].checked }
        waitUntil("its preview under Milk") { detail.texts().any { it.contains("Got it") } }

        // Bob adds an item from his own app: Ann's open list follows.
        request("POST", "/api/shared-lists/${list().id}/items", "{\"text\":\"Eggs\"}", "bob@example.com")
        // The open detail dialog picks up the new item without being reopened.
        waitUntil("Bob's new item") { detail.itemLabels() == listOf("Milk", "Eggs") }
        // Runs whatever is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
