/*
 * Shows a conversation with one peer by holding the fetched messages in loadedMessages, turning
 * them into list rows and handing those rows to chatAdapter. Realtime control events either start
 * a main-thread call to refreshMessagesIfChanged or update the peer's presence. Paging prepends
 * older pages to the same list and then re-renders without jumping the scroll position. Menu
 * actions run as suspend requests through one helper that carries the error text. The remaining
 * helpers format server timestamps, call durations and the styled tick marks next to a message
 * time.
 */
package com.dravelix.app.ui.chat

import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ScaleXSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.UserProfile
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.common.MessageActions
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response

class ChatFragment : Fragment() {

    private val gson = Gson()
    private var peerId: String? = null
    /**
     * Shown as the last row, after every loaded message, whenever it is non-null.
     */
    private var pendingUpload: ChatListItem.PendingUpload? = null
    /**
     * Kept in ascending createdAt order, and index 0 is treated as the oldest message. Paging,
     * merging and rendering all read or rewrite this list on the main thread.
     */
    private val loadedMessages = mutableListOf<ChatMessage>()
    /**
     * Decides whether the list starts with a "load earlier" row and whether loadOlderMessages does
     * anything at all.
     */
    private var hasMoreOlder = false
    /**
     * Blocks a second older-page request while one is still running. It is cleared in finally, so
     * a failed request does not leave paging stuck.
     */
    private var isLoadingOlder = false

    private lateinit var chatEmptyStateView: TextView
    private lateinit var chatMessageList: RecyclerView

    private var controlListener: ConnectionTransportManager.ControlEventListener? = null

    private fun startRealtimeEvents() {
        val token = sessionManager.getAuthToken()
        if (token.isNullOrBlank()) return
        // Removes any earlier listener first, so calling this twice does not register two
        // listeners and cause double refreshes.
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = ConnectionTransportManager.ControlEventListener { event, data ->
            when (event) {
                "new-message",
                "messages-read",
                "messages-delivered",
                "message-deleted",
                "message-edited" -> {
                    Log.d("ChatFragment", "[checkmarks] received $event for peerId=$peerId, data=$data")
                    // All message-changing events do the same thing: the event data is only
                    // logged, and the data is reloaded through refreshMessagesIfChanged.
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { refreshMessagesIfChanged() }
                }
                "presence-updated" -> {
                    // If the data cannot be parsed, the result becomes null instead of throwing.
                    // The event is then ignored, as is presence for any user other than the
                    // current peer.
                    val profile = runCatching { gson.fromJson(data, UserProfile::class.java) }.getOrNull()
                    if (profile == null || profile.id != peerId) return@ControlEventListener
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) { updatePresenceInfo(profile) }
                }
            }
        }.also { ConnectionTransportManager.addControlListener(it) }
    }

    // Keeps local messages that are not in the fresh page and older than it, then appends the page.
    private fun mergeRecentPage(freshItems: List<ChatMessage>): Boolean {
        val previousMessages = loadedMessages.toList()
        val freshIds = freshItems.map { it.id }.toSet()
        // Timestamps are compared as plain strings, so the ordering only holds if every createdAt
        // uses the same sortable ISO layout.
        val oldestFresh = freshItems.mapNotNull { it.createdAt }.minOrNull()
        // Example: local A 10:00, B 10:05, C 10:10 and fresh B 10:05, C 10:10, D 10:15. Only A is
        // kept, which gives A, B, C, D. A local message missing from the fresh page but newer than
        // its oldest entry is dropped. A null createdAt compares as "" and so always counts as
        // older.
        val olderOnly = if (oldestFresh != null) loadedMessages.filter { it.id !in freshIds && (it.createdAt ?: "") < oldestFresh } else loadedMessages.filter { it.id !in freshIds }
        loadedMessages.clear()
        loadedMessages.addAll(olderOnly)
        loadedMessages.addAll(freshItems)
        // sortBy puts null createdAt values first.
        if (loadedMessages.size > 1) loadedMessages.sortBy { it.createdAt }
        // Returns true only if the content or order actually changed, so callers can skip a
        // redundant re-render.
        return loadedMessages != previousMessages
    }

    private fun loadOlderMessages() {
        // An empty list has no oldest timestamp to use as a cursor, so paging needs at least one
        // loaded message.
        if (isLoadingOlder || !hasMoreOlder || loadedMessages.isEmpty()) return
        isLoadingOlder = true
        lifecycleScope.launch {
            try {
                // The oldest loaded message's createdAt is the cursor, and 15 messages are
                // requested before it.
                val before = loadedMessages.first().createdAt
                val response = api.getMessages(peerId, 15, before)
                if (response.isSuccessful && isAdded) {
                    val page = response.body() ?: return@launch
                    // The page is assumed to be older than everything loaded and already in
                    // ascending order. It is inserted as-is, with no sort or duplicate check.
                    loadedMessages.addAll(0, page.items)
                    hasMoreOlder = page.hasMore
                    renderMessages(forceScrollToBottom = false)
                    persistMessages(page.items)
                }
            } catch (_: Exception) {
                if (isAdded) Toast.makeText(requireContext(), "Could not load earlier messages", Toast.LENGTH_SHORT).show()
            } finally { isLoadingOlder = false }
        }
    }

    private fun buildLoadEarlierButton(): View = TextView(requireContext()).apply {
        text = "Load earlier messages"
        gravity = Gravity.CENTER
        setPadding(0, 32, 0, 32)
        setTextColor(Color.parseColor("#2E7D32"))
        setOnClickListener { loadOlderMessages() }
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun scrollToLatest() { if (chatAdapter.itemCount > 0) chatMessageList.scrollToPosition(chatAdapter.itemCount - 1) }

    /**
     * Row order is: optional LoadEarlier, the messages oldest first, then the optional pending
     * upload. An empty result makes the empty-state text visible.
     */
    private fun buildListItems(): List<ChatListItem> = buildList {
        if (hasMoreOlder) add(ChatListItem.LoadEarlier)
        loadedMessages.forEach { add(ChatListItem.Message(it)) }
        pendingUpload?.let { add(it) }
    }

    private fun renderMessages(forceScrollToBottom: Boolean) {
        val items = buildListItems()
        chatEmptyStateView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // The scroll happens in the submitList commit callback, so it runs after the diff has been
        // applied and itemCount is final.
        if (forceScrollToBottom) { chatAdapter.submitList(items) { scrollToLatest() }; return }
        // Keep the visible item in place when older items are prepended.
        val lm = chatMessageList.layoutManager as LinearLayoutManager
        val firstVisible = lm.findFirstVisibleItemPosition()
        // The pixel offset of the top visible row is captured before the submit, so it can be put
        // back at the same place afterwards.
        val offsetTop = if (firstVisible == RecyclerView.NO_POSITION) 0 else (lm.findViewByPosition(firstVisible)?.top ?: 0)
        val previousCount = chatAdapter.itemCount
        chatAdapter.submitList(items) {
            val delta = items.size - previousCount
            // Example: the first visible row is 1 and 15 rows are prepended, so the view moves to
            // row 16 with the same offset. If the LoadEarlier row disappears in the same update,
            // delta is 14. A zero or negative delta leaves the scroll alone.
            if (firstVisible != RecyclerView.NO_POSITION && delta > 0) lm.scrollToPositionWithOffset(firstVisible + delta, offsetTop)
        }
    }

    private fun showMessageActions(anchorView: View, message: ChatMessage) {
        // The three lambdas are passed by position. The first two both report the same delete
        // error text.
        MessageActions.showMenu(
            anchorView,
            { runMessageAction("Could not delete the message") { deleteMyMessage(message) } },
            { runMessageAction("Could not delete the message") { recallMessage(message) } },
            {
                MessageActions.showEditDialog(requireContext(), message.messageText ?: "") { newText ->
                    runMessageAction("Could not edit the message") { editMessage(message, newText) }
                }
            }
        )
    }

    /**
     * Runs in the view's lifecycle scope, so the request is cancelled when the view is destroyed.
     */
    private fun runMessageAction(errorMessage: String, block: suspend () -> Response<*>) {
        viewLifecycleOwner.lifecycleScope.launch { messageActionTask(block, errorMessage) }
    }

    /**
     * Seconds become minutes and zero-padded seconds, for example 125 becomes "2:05".
     */
    private fun formatCallDuration(durationSeconds: Int): String = "%d:%02d".format(durationSeconds / 60, durationSeconds % 60)

    private fun formatCallDateTime(value: String?): String {
        if (value == null) return ""
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // Only the first 19 characters, up to the seconds, are parsed as UTC. Any fraction or
            // zone suffix is ignored, and any failure returns "".
            val parsed = parser.parse(value.substring(0, minOf(19, value.length))) ?: return ""
            SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }.format(parsed)
        } catch (_: Exception) { "" }
    }

    private fun formatTime(value: String?) : String {
        if (value == null) return ""
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // Unlike formatCallDateTime, a string shorter than 19 characters throws here and is
            // caught, which yields "".
            val parsed = parser.parse(value.substring(0, 19)) ?: return ""
            val todayCal = Calendar.getInstance()
            val msgCal = Calendar.getInstance().apply { time = parsed }
            // The date comparison uses the device's default time zone. A message from today shows
            // only the time, for example "14:05", and older ones also show the date.
            val sameDay = todayCal.get(Calendar.YEAR) == msgCal.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == msgCal.get(Calendar.DAY_OF_YEAR)
            val pattern = if (sameDay) "HH:mm" else "HH:mm dd.MM.yyyy"
            SimpleDateFormat(pattern, Locale.getDefault()).apply { timeZone = TimeZone.getDefault() }.format(parsed)
        } catch (_: Exception) { "" }
    }

    private fun buildMetaWithTicks(timeText: String, ticks: String): CharSequence {
        // With no ticks the plain time is returned. Otherwise only the tick characters are
        // enlarged, recoloured and narrowed horizontally.
        if (ticks.isEmpty()) return timeText
        val full = SpannableString(timeText + ticks)
        val start = timeText.length
        val end = full.length
        full.setSpan(RelativeSizeSpan(1.25f), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        full.setSpan(ForegroundColorSpan(Color.parseColor("#1B4D1E")), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        full.setSpan(ScaleXSpan(0.6f), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return full
    }
}
