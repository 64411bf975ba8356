/*
 * Shows a chat with one peer and handles that screen's call controls and call-log rows. On resume
 * it marks the peer's chat as open, clears that peer's notifications and refreshes a location dot
 * from the user list. On pause it clears the open mark, and on view teardown it releases the
 * posted callback, control listener, tone generator, recognizer and shared-list flow. The call
 * button gets a click sound, a one-second dark flash and a short tone, can be dragged vertically
 * within its parent, and ignores repeat taps within one second.
 */
package com.dravelix.app.ui.chat

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.SystemClock
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.dravelix.app.R
import com.dravelix.app.domain.chat.ChatVoiceInputRecognizer
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.push.ChatMessageNotifier
import com.dravelix.app.push.ChatPresence
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.common.LocationLamp
import com.dravelix.app.ui.sharedlist.SharedListFlow
import kotlinx.coroutines.launch

class ChatFragment : Fragment() {
    /**
     * Row kinds for the chat list, which DiffUtil compares through ChatDiffCallback.
     */
    private sealed class ChatListItem {
        // Placeholder row for loading earlier messages.
        object LoadEarlier : ChatListItem()
        data class Message(val message: ChatMessage) : ChatListItem()
        data class PendingUpload(val uri: Uri, val sizeBytes: Int) : ChatListItem()
    }

    /**
     * Rows of different kinds are never the same item. LoadEarlier always matches LoadEarlier,
     * messages match by id and pending uploads by uri. Contents are compared with data-class
     * equality.
     */
    private object ChatDiffCallback : DiffUtil.ItemCallback<ChatListItem>() {
        override fun areItemsTheSame(oldItem: ChatListItem, newItem: ChatListItem): Boolean {
            return when {
                oldItem is ChatListItem.LoadEarlier && newItem is ChatListItem.LoadEarlier -> true
                oldItem is ChatListItem.Message && newItem is ChatListItem.Message ->
                    oldItem.message.id == newItem.message.id
                oldItem is ChatListItem.PendingUpload && newItem is ChatListItem.PendingUpload -> oldItem.uri == newItem.uri
                else -> false
            }
        }

        override fun areContentsTheSame(oldItem: ChatListItem, newItem: ChatListItem): Boolean = oldItem == newItem
    }

    /**
     * Must be set before onResume, since that reads it and an unset lateinit throws.
     */
    internal lateinit var peerId: String

    private var chatPeerNameView: TextView? = null

    private var pendingBackNavigation: Runnable? = null
    /**
     * An elapsedRealtime deadline. The initial 0 lets the first tap through.
     */
    private var callButtonTapLockedUntilMs = 0L
    private var controlListener: ConnectionTransportManager.ControlEventListener? = null
    private var buttonToneGenerator: ToneGenerator? = null
    private lateinit var voiceInputRecognizer: ChatVoiceInputRecognizer
    private lateinit var sharedListFlow: SharedListFlow

    /**
     * A thrown call or an unsuccessful response gives an empty list. Then the peer is not found
     * and the dot is left as it was.
     */
    private fun refreshLocationLamp() {
        viewLifecycleOwner.lifecycleScope.launch {
            val users = runCatching { api.getUsers() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body().orEmpty()
            val peer = users.firstOrNull { it.id == peerId } ?: return@launch
            // The request suspends, so the fragment may have been detached by the time it returns.
            if (!isAdded) return@launch
            val dot = view?.findViewById<View>(R.id.chatPeerLocationDot) ?: return@launch
            val color = LocationLamp.color(
                peer.has_location_access,
                peer.location_recorded_at,
            )
            // A null color hides the dot entirely instead of showing a default.
            if (color == null) {
                dot.visibility = View.GONE
            } else {
                dot.background = LocationLamp.dot(color)
                dot.visibility = View.VISIBLE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The refresh is skipped while chatPeerNameView is still null.
        if (chatPeerNameView != null) refreshLocationLamp()
        ChatPresence.openPeerId = peerId
        ChatMessageNotifier.clear(requireContext().applicationContext, peerId)
    }

    override fun onPause() {
        // The mark is cleared only if it still names this peer, so another chat that set it
        // meanwhile keeps its mark.
        if (ChatPresence.openPeerId == peerId) ChatPresence.openPeerId = null
        super.onPause()
    }

    override fun onDestroyView() {
        // A back navigation still posted on the button is removed before the view goes away.
        pendingBackNavigation?.let { runnable ->
            view?.findViewById<View>(R.id.chatBackButton)?.removeCallbacks(runnable)
        }
        pendingBackNavigation = null
        controlListener?.let { ConnectionTransportManager.removeControlListener(it) }
        controlListener = null
        buttonToneGenerator?.release()
        buttonToneGenerator = null
        // Both lateinit fields must have been set by now, or this throws.
        voiceInputRecognizer.destroy()
        sharedListFlow.destroy()
        super.onDestroyView()
    }

    private fun playCallButtonTapFeedback(button: View) {
        button.playSoundEffect(SoundEffectConstants.CLICK)
        flashButtonColorChange(button)
        playButtonConfirmTone()
    }

    private fun flashButtonColorChange(button: View, durationMs: Long = 1_000L) {
        // mutate keeps the filter off other views that share this drawable's state. Without a
        // background, nothing flashes.
        val background = button.background?.mutate() ?: return
        // A dark grey overlay with alpha 190 of 255, drawn over the background.
        background.setColorFilter(Color.argb(0xBE, 0x14, 0x14, 0x14), PorterDuff.Mode.SRC_ATOP)
        button.postDelayed({ background.clearColorFilter() }, durationMs)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun makeVerticallyDraggable(button: View) {
        // ACTION_DOWN returns false, so taps still reach the click listener. Dragging starts only
        // once the finger has moved past the touch slop.
        val touchSlop = ViewConfiguration.get(button.context).scaledTouchSlop
        var downRawY = 0f
        var startTranslationY = 0f
        var dragging = false
        button.setOnTouchListener { view, event ->
            val parentView = view.parent as? View ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawY = event.rawY
                    startTranslationY = view.translationY
                    dragging = false
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    val delta = event.rawY - downRawY
                    if (!dragging && kotlin.math.abs(delta) > touchSlop) {
                        dragging = true
                        view.isPressed = false
                        // Stops the parent from taking over the gesture mid-drag.
                        view.parent.requestDisallowInterceptTouchEvent(true)
                    }
                    if (dragging) {
                        // The clamp keeps the button inside its parent. For example, with top 100,
                        // button height 200 and parent height 1000, translationY stays within
                        // -100..700.
                        val minY = (-view.top).toFloat()
                        val maxY = (parentView.height - view.height - view.top).toFloat()
                        view.translationY = (startTranslationY + delta).coerceIn(minY, maxY)
                    }
                    dragging
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // An UP that ends a drag is consumed so it does not count as a click.
                    val consumed = dragging
                    dragging = false
                    consumed
                }
                else -> false
            }
        }
    }

    /**
     * For example, a tap at 5000 ms locks taps until 6000 ms. A tap at 5500 returns false, and a
     * tap at 6000 returns true and locks taps until 7000.
     */
    private fun debounceCallButtonTap(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now < callButtonTapLockedUntilMs) return false
        callButtonTapLockedUntilMs = now + 1_000L
        return true
    }

    private fun playButtonConfirmTone() {
        // Failures to create or start the tone are swallowed. The generator is made once at volume
        // 60 and reused until onDestroyView releases it.
        runCatching {
            val generator = buttonToneGenerator
                ?: ToneGenerator(AudioManager.STREAM_MUSIC, 60).also { buttonToneGenerator = it }
            generator.startTone(ToneGenerator.TONE_DTMF_1, 120)
        }
    }

    /**
     * It is an inner class, so bind can call the fragment's format helpers.
     */
    private inner class CallLogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val container: LinearLayout = itemView as LinearLayout
        private val bubble: LinearLayout = itemView.findViewById(R.id.callBubble)
        private val icon: ImageView = itemView.findViewById(R.id.callIcon)
        private val label: TextView = itemView.findViewById(R.id.callLabel)
        private val meta: TextView = itemView.findViewById(R.id.callMeta)

        fun bind(message: ChatMessage) {
            // Any direction other than "outgoing" is treated as incoming.
            val isOutgoing = message.direction == "outgoing"
            bubble.setBackgroundResource(R.drawable.user_item_background)
            bubble.elevation = 6f

            icon.setImageResource(if (isOutgoing) R.drawable.ic_call_made else R.drawable.ic_call_received)
            // Unknown outcomes get grey. "unreachable" has its own label but no tint case, so it
            // is grey too.
            val tint = when (message.outcome) {
                "answered" -> "#2E7D32"
                "no_answer" -> "#F9A825"
                "declined" -> "#C62828"
                "busy" -> "#EF6C00"
                else -> "#757575"
            }
            icon.imageTintList = ColorStateList.valueOf(Color.parseColor(tint))

            label.text = when (message.outcome) {
                "answered" -> "Voice call · ${formatCallDuration(message.durationSeconds)}"
                "no_answer" -> "No answer"
                "declined" -> "Declined"
                "busy" -> "Busy"
                "unreachable" -> "Not reachable"
                else -> "Voice call"
            }
            // Outgoing calls are aligned to the end and incoming calls to the start. Both the row
            // and its meta text are set each bind, because views are recycled.
            if (isOutgoing) {
                container.gravity = Gravity.END
                meta.gravity = Gravity.END
            } else {
                container.gravity = Gravity.START
                meta.gravity = Gravity.START
            }
            meta.text = formatCallDateTime(message.createdAt)
        }
    }
}
