/*
 * Builds a dialog that shows the SMS message log as chat bubbles, after first asking the server
 * whether the number can use SMS. show inflates the layout and defines local helpers that share
 * its views. Two Retrofit calls then run one after the other in the fragment's view lifecycle
 * scope to load the log. A transport control listener appends "sms-received" events as incoming
 * bubbles on the UI thread and is removed when the dialog is dismissed. The Send button opens a
 * compose dialog whose callback reloads the whole log.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SmsMessage
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch
import org.json.JSONObject

object SmsChatDialog {
    /** Displays the SMS chat log dialog and appends incoming messages live while it is open. */
    fun show(fragment: DialerFragment, initialPeerNumber: String) {
        val context = fragment.requireContext()
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_sms_chat, null)
        val capabilityWarning = dialogView.findViewById<TextView>(R.id.smsChatCapabilityWarning)
        val messagesContainer = dialogView.findViewById<LinearLayout>(R.id.smsChatMessagesContainer)
        val scrollView = dialogView.findViewById<ScrollView>(R.id.smsChatScrollView)
        val progress = dialogView.findViewById<ProgressBar>(R.id.smsChatProgress)
        val sendButton = dialogView.findViewById<Button>(R.id.smsChatSendButton)

        // Starts hidden; loadLog shows it only when the capability check explicitly reports the
        // number as not capable.
        capabilityWarning.visibility = View.GONE

        // Appends one chat row: outgoing bubbles align to the end with white text and a status
        // line, incoming ones align to the start with black text and a timestamp and peer line, so
        // callers must add messages in display order.
        fun addBubble(message: SmsMessage, peerNumber: String) {
            val isOutgoing = message.direction == "outgoing"
            val bubble = TextView(context).apply {
                text = message.text
                textSize = 14f
                // Caps the bubble at 260 dp converted to pixels, e.g. 520 px at a density of 2.0.
                maxWidth = (260 * resources.displayMetrics.density).toInt()
                setPadding(26, 20, 26, 20)
                elevation = 4f
                setTextColor(if (isOutgoing) Color.WHITE else Color.BLACK)
                setBackgroundResource(
                    if (isOutgoing) R.drawable.bubble_own else R.drawable.bubble_peer
                )
            }

            val metaText = if (isOutgoing) {
                message.status
            } else {
                // Keeps the first 19 characters of an ISO-style timestamp and swaps T for a space,
                // turning "yyyy-MM-ddTHH:mm:ss" plus any fraction or zone into "yyyy-MM-dd
                // HH:mm:ss"; a null createdAt is dropped by listOfNotNull.
                val timestamp = message.createdAt?.take(19)?.replace('T', ' ')
                listOfNotNull(timestamp, peerNumber).joinToString(" \u00b7 ")
            }
            // No meta view is added when the text is null or blank, e.g. an outgoing message
            // without a status.
            val meta = if (!metaText.isNullOrBlank()) {
                TextView(context).apply {
                    text = metaText
                    textSize = 10f
                    setTextColor(Color.GRAY)
                    gravity = if (isOutgoing) Gravity.END else Gravity.START
                }
            } else null

            val bubbleColumn = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(bubble, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ))
                meta?.let { addView(it) }
            }

            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = if (isOutgoing) Gravity.END else Gravity.START
                setPadding(0, 6, 0, 6)
                addView(bubbleColumn)
            }
            messagesContainer.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
            scrollToBottom(scrollView)
        }

        fun loadLog() {
            // Clearing first keeps a reload after composing from duplicating every bubble.
            messagesContainer.removeAllViews()
            capabilityWarning.visibility = View.GONE
            progress.visibility = View.VISIBLE
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                // A thrown exception or non-success response becomes null, which counts as
                // capable, so the log still loads.
                val capabilityResponse = runCatching { RetrofitClient.create().getSmsCapability() }
                    .getOrNull()?.takeIf { it.isSuccessful }
                // The coroutine resumes after a suspended call, when the fragment may have been
                // detached; touching its views then is skipped.
                if (!fragment.isAdded) return@launch
                capabilityResponse?.body()?.takeIf { !it.capable }?.let { capability ->
                    progress.visibility = View.GONE
                    // A null reason ends the warning with ".", while a reason "x" ends it with ":
                    // x".
                    val details = capability.reason?.let { ": $it" } ?: "."
                    capabilityWarning.text = "This phone number is not capable of sending or receiving SMS$details"
                    capabilityWarning.visibility = View.VISIBLE
                    sendButton.visibility = View.GONE
                    return@launch
                }

                // A failed fetch yields a null log, rendered as an empty list with no error shown.
                val log = runCatching { RetrofitClient.create().getSmsMessages() }
                    .getOrNull()?.takeIf { it.isSuccessful }?.body()
                if (!fragment.isAdded) return@launch
                progress.visibility = View.GONE
                // Each bubble uses the message's own peer number, or an empty string when it has
                // none.
                log?.messages.orEmpty().forEach { message ->
                    addBubble(message, message.peerNumber.orEmpty())
                }
            }
        }

        loadLog()

        // Only "sms-received" is handled; malformed JSON is swallowed by runCatching, and
        // optString gives "" for missing keys. Live bubbles are not checked against ones already
        // loaded.
        val controlListener = ConnectionTransportManager.ControlEventListener { event, data ->
            if (event == "sms-received") {
                runCatching {
                    val json = JSONObject(data)
                    val peerNumber = json.optString("peerNumber")
                    // The bubble is built on the UI thread because the event may arrive on another
                    // thread; nothing happens if the fragment has no activity.
                    fragment.activity?.runOnUiThread {
                        addBubble(
                            SmsMessage(
                                null,
                                "incoming",
                                json.optString("text"),
                                null,
                                json.optString("createdAt"),
                                peerNumber,
                            ),
                            peerNumber,
                        )
                    }
                }
            }
        }
        // Registered once per show; the dismiss listener below removes this exact instance.
        ConnectionTransportManager.addControlListener(controlListener)

        // Read once, before any flash turns it white, so a second tap restores the button's own
        // color.
        val originalColor = sendButton.currentTextColor
        sendButton.setOnClickListener {
            // Briefly flash the Send button as visual feedback.
            sendButton.backgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#1B5E20"))
            sendButton.setTextColor(Color.WHITE)
            // Each tap posts its own restore after 700 ms, so rapid taps still end on the original
            // colors.
            sendButton.postDelayed({
                sendButton.backgroundTintList = null
                sendButton.setTextColor(originalColor)
            }, 700L)
            // Open the compose dialog; its callback reloads the log.
            SmsComposeDialog.show(fragment) { loadLog() }
        }

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()
        // Transparent window background lets the inflated layout's own drawable define the visible
        // shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setOnDismissListener {
            ConnectionTransportManager.removeControlListener(controlListener)
        }

        dialogView.findViewById<View>(R.id.smsChatCloseButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
        dialog.capWidthToAppColumn(context, height = android.view.WindowManager.LayoutParams.MATCH_PARENT)
    }

    private fun scrollToBottom(scrollView: ScrollView) {
        // Posting defers the scroll until after the pending layout pass, so fullScroll sees the
        // height of the newly added row.
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
