/*
 * Renders a chat conversation as a RecyclerView list of mixed rows: plain and alert text bubbles,
 * image messages, call entries, shared-list cards, a load-earlier button, and images that are
 * still uploading. ChatMessagesAdapter maps each ChatListItem to a numeric view type, creates the
 * holder for that type, and passes the item to that holder's bind. The holders compare the sender
 * with the fragment's currentUserId to set alignment and read-receipt ticks, and they start image
 * loads in the view lifecycle scope. newInstance packs the peer details into the fragment's
 * argument Bundle under fixed string keys.
 */
package com.dravelix.app.ui.chat

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.ui.common.ImageInfoText
import com.dravelix.app.ui.sharedlist.SharedListFlow
import kotlinx.coroutines.launch

// Message list adapter, the view holders for the chat rows, and the companion factory that
// builds the fragment with its arguments.
// Members of ChatFragment declared in its other parts that these use:
//   constructor()
//   private fun formatFileSize(i: Int): String
//   private fun showImageViewer(url: String, info: String)
//   private fun buildLoadEarlierButton(): View
//   private fun showMessageActions(anchor: View, message: ChatMessage)
//   private fun formatTime(iso: String): String
//   private fun buildMetaWithTicks(timeText: String, ticks: String): CharSequence
//   private inner class CallLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
//   private object ChatDiffCallback : DiffUtil.ItemCallback<ChatListItem>
//   sealed class ChatListItem
class ChatFragment : Fragment() {

    private var peerId: String? = null
    private var peerName: String? = null
    private var currentUserId: String? = null
    private var peerAvatarPath: String? = null
    private var peerLanguageCode: String? = null
    /**
     * These three peer fields are public and mutable, unlike the others, so code outside the
     * fragment can set the peer's presence.
     */
    var peerIsOnline: Boolean = false
    var peerLastSeenAt: String? = null
    var peerConnectionStatus: String? = null

    /**
     * Must be assigned before a shared-list card is tapped, because the card's click handler reads
     * it and lateinit throws if it is still unset.
     */
    private lateinit var sharedListFlow: SharedListFlow

    private inner class ChatMessagesAdapter :
        ListAdapter<ChatListItem, RecyclerView.ViewHolder>(ChatDiffCallback) {

        /**
         * These numbers are the contract with onCreateViewHolder. A Message is classified by its
         * type first, so a "call" message that also has an imageUrl still gets 2. Only other types
         * reach the image check: a "message" with a blank imageUrl gets 0 (text), and one with a
         * URL gets 1.
         */
        override fun getItemViewType(position: Int): Int = when (val item = getItem(position)) {
            is ChatListItem.LoadEarlier    -> 3
            is ChatListItem.PendingUpload  -> 4
            is ChatListItem.Message        -> when {
                item.message.type == "call"        -> 2
                item.message.type == "shared_list" -> 5
                item.message.imageUrl.isNullOrBlank() -> 0
                else -> 1
            }
        }

        /**
         * Type 0 and any unknown value fall through to the text layout. The load-earlier row is a
         * button built in code rather than inflated from a layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                1    -> ImageMessageViewHolder(inflater.inflate(R.layout.chat_image_message_item, parent, false))
                2    -> CallLogViewHolder(inflater.inflate(R.layout.chat_call_item, parent, false))
                3    -> LoadEarlierViewHolder(buildLoadEarlierButton())
                4    -> PendingUploadViewHolder(inflater.inflate(R.layout.chat_image_sending_item, parent, false))
                5    -> SharedListCardViewHolder(inflater.inflate(R.layout.chat_shared_list_item, parent, false))
                else -> TextMessageViewHolder(inflater.inflate(R.layout.chat_message_item, parent, false))
            }
        }

        /**
         * Dispatches first on the item and then on the holder created for it. The PendingUpload
         * cast relies on getItemViewType having returned 4 for the same position. LoadEarlier rows
         * carry no data to bind.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = getItem(position)) {
                is ChatListItem.LoadEarlier -> { /* nothing to bind */ }
                is ChatListItem.PendingUpload -> (holder as PendingUploadViewHolder).bind(item)
                is ChatListItem.Message -> when (holder) {
                    is TextMessageViewHolder       -> holder.bind(item.message)
                    is ImageMessageViewHolder      -> holder.bind(item.message)
                    is CallLogViewHolder           -> holder.bind(item.message)
                    is SharedListCardViewHolder    -> holder.bind(item.message)
                }
            }
        }
    }

    private inner class TextMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val bubble: TextView = itemView.findViewById(R.id.messageBubble)
        private val meta: TextView = itemView.findViewById(R.id.messageMeta)
        private val container: LinearLayout = itemView as LinearLayout

        /**
         * Every visual property is reset on each bind because holders are recycled between rows
         * with different senders and message types.
         */
        fun bind(message: ChatMessage) {
            val isOwnMessage = message.senderId == currentUserId
            bubble.text = message.messageText
            bubble.elevation = 6f

            container.gravity = if (isOwnMessage) Gravity.END else Gravity.START
            meta.gravity = if (isOwnMessage) Gravity.END else Gravity.START

            // A geo_alert keeps its own style whoever sent it, and this takes precedence over the
            // own and peer styling.
            if (message.type == "geo_alert") {
                bubble.setBackgroundResource(R.drawable.bubble_geo_alert)
                bubble.setTextColor(Color.parseColor("#1B5E20"))
            } else if (isOwnMessage) {
                bubble.setBackgroundResource(R.drawable.bubble_own)
                bubble.setTextColor(Color.parseColor("#1B4D1E"))
            } else {
                bubble.setBackgroundResource(R.drawable.bubble_peer_light)
                bubble.setTextColor(Color.BLACK)
            }

            // Read is checked before delivered, so a message that is both shows the double tick.
            // Messages from the peer never show ticks.
            val ticks = if (isOwnMessage) {
                when {
                    message.isRead      -> " ✓✓"
                    message.isDelivered -> " ✓"
                    else                -> ""
                }
            } else ""

            // editedAt only has to be non-null; an edited message then reads "edited · " followed
            // by the formatted time.
            val editPrefix = if (message.editedAt != null) "edited · " else ""
            meta.text = buildMetaWithTicks("$editPrefix${formatTime(message.createdAt)}", ticks)

            // Tapping an own plain message opens its actions
            if (isOwnMessage && message.type == "message") {
                bubble.setOnClickListener { showMessageActions(bubble, message) }
            } else {
                // Setting a listener makes a view clickable, and removing the listener does not
                // undo that. Clickability is therefore cleared explicitly so recycled rows stop
                // reacting to taps.
                bubble.setOnClickListener(null)
                bubble.isClickable = false
            }
        }
    }

    private inner class ImageMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.messageImage)
        private val meta: TextView = itemView.findViewById(R.id.messageMeta)
        private val container: LinearLayout = itemView as LinearLayout

        fun bind(message: ChatMessage) {
            val isOwnMessage = message.senderId == currentUserId
            val url = message.imageUrl ?: ""

            container.gravity = if (isOwnMessage) Gravity.END else Gravity.START
            meta.gravity = if (isOwnMessage) Gravity.END else Gravity.START

            // Cleared first so that a recycled row does not keep the previous message's picture
            // while the new preview loads.
            imageView.setImageDrawable(null)
            imageView.tag = url
            // A null URL becomes an empty string above, so a missing or blank URL leaves the image
            // empty and starts no load.
            if (url.isNotBlank()) {
                imageView.setOnClickListener {
                    showImageViewer(url, ImageInfoText.build(url, message.createdAt, message.imageSizeBytes))
                }
                // The load runs in the view lifecycle scope, so it is cancelled when the
                // fragment's view is destroyed.
                viewLifecycleOwner.lifecycleScope.launch {
                    loadImagePreview(url, this@ImageMessageViewHolder)
                }
            }

            val ticks = if (isOwnMessage) {
                when {
                    message.isRead      -> " ✓✓"
                    message.isDelivered -> " ✓"
                    else                -> ""
                }
            } else ""

            // The size is appended only when imageSizeBytes is present, giving the time followed
            // by " · " and the formatted size.
            val sizeSuffix = message.imageSizeBytes?.let { " · ${formatFileSize(it)}" } ?: ""
            meta.text = buildMetaWithTicks("${formatTime(message.createdAt)}$sizeSuffix", ticks)
        }
    }

    private inner class SharedListCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: LinearLayout = itemView as LinearLayout
        private val iconButton: View        = itemView.findViewById(R.id.sharedListCardIconButton)
        private val title: TextView         = itemView.findViewById(R.id.sharedListCardTitle)
        private val meta: TextView          = itemView.findViewById(R.id.sharedListCardMeta)

        fun bind(message: com.dravelix.app.network.ChatMessage) {
            val isOwn = message.senderId == currentUserId
            container.gravity = if (isOwn) Gravity.END else Gravity.START
            meta.gravity      = if (isOwn) Gravity.END else Gravity.START
            // A message whose sharedList is null shows the fallback title "List".
            title.text        = message.sharedList?.title ?: "List"
            title.background  = null
            title.setTextColor(android.graphics.Color.BLACK)
            meta.text         = formatTime(message.createdAt)
            val listId        = message.sharedListId
            // The id is captured at bind time, and when sharedListId is null the tap does nothing.
            // The icon and the title share this one listener.
            val openDetail    = View.OnClickListener {
                if (listId != null) sharedListFlow.showListDetail(listId)
            }
            iconButton.setOnClickListener(openDetail)
            title.setOnClickListener(openDetail)
        }
    }

    /**
     * Has no bind; the row's behaviour comes entirely from the view that buildLoadEarlierButton
     * returns.
     */
    private class LoadEarlierViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class PendingUploadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.sendingImagePreview)
        private val sizeText: TextView = itemView.findViewById(R.id.sendingImageSizeText)

        /**
         * Unlike image messages, a pending upload always starts a preview load, with no check on
         * the uri.
         */
        fun bind(item: ChatListItem.PendingUpload) {
            sizeText.text = formatFileSize(item.sizeBytes)
            imageView.setImageDrawable(null)
            imageView.tag = item.uri
            viewLifecycleOwner.lifecycleScope.launch {
                loadPendingPreview(this@PendingUploadViewHolder, item)
            }
        }
    }

    companion object {
        /**
         * Only peerId and peerName are required; the optional values default to null or false and
         * are stored as given. The keys are plain strings, so whatever reads these arguments must
         * use exactly the same keys.
         */
        fun newInstance(
            peerId: String,
            peerName: String,
            peerAvatarPath: String? = null,
            peerLanguageCode: String? = null,
            peerIsOnline: Boolean = false,
            peerLastSeenAt: String? = null,
            peerConnectionStatus: String? = null
        ): ChatFragment {
            val f = ChatFragment()
            f.arguments = Bundle().apply {
                putString("peer_id", peerId)
                putString("peer_name", peerName)
                putString("peer_avatar_path", peerAvatarPath)
                putString("peer_language_code", peerLanguageCode)
                putBoolean("peer_is_online", peerIsOnline)
                putString("peer_last_seen_at", peerLastSeenAt)
                putString("peer_connection_status", peerConnectionStatus)
            }
            return f
        }
    }
}
