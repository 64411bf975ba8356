/*
 * Opens a modal chat dialog in which the user and a remote assistant exchange messages about
 * phone-number requirements for one country code and number type. show inflates the layout and
 * keeps a local conversation list that is sent in full with every request. As soon as the dialog
 * is visible, show fires an opening request with no user message. Each send appends the user turn
 * and bubble first; sendToAssistant then locks the input, calls the Retrofit service in the
 * fragment's view lifecycle scope, and finally adds either the assistant's turn and bubble or a
 * fallback bubble. Voice dictation is delegated to the fragment and only fills the input box.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.TelnyxAssistantRequest
import com.dravelix.app.network.TelnyxAssistantTurn
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch

/**
 * Shared AI assistant chat popup. Shows the conversation in scrollable bubble
 * rows and supports voice dictation via the microphone button.
 */
object PhoneAssistantDialog {

    /** Which page opened the dialog - drives the page tag sent to the server. */
    enum class PageContext { OVERVIEW, FORM }

    /**
     * countryCode, phoneNumberType and pageContext stay fixed for this dialog and go with every
     * request, and each call builds a new dialog with an empty conversation.
     */
    fun show(
        fragment: DialerFragment,
        countryCode: String,
        phoneNumberType: String,
        pageContext: PageContext = PageContext.OVERVIEW
    ) {
        val ctx = fragment.requireContext()
        val dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_phone_ai_assistant, null)
        val messagesContainer = dialogView.findViewById<LinearLayout>(R.id.phoneAiMessagesContainer)
        val scrollView = dialogView.findViewById<ScrollView>(R.id.phoneAiScrollView)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.phoneAiProgress)
        val inputText = dialogView.findViewById<EditText>(R.id.phoneAiInputText)
        val voiceButton = dialogView.findViewById<ImageButton>(R.id.phoneAiVoiceInputButton)
        val sendButton = dialogView.findViewById<ImageButton>(R.id.phoneAiSendButton)
        val closeButton = dialogView.findViewById<View>(R.id.phoneAiCloseButton)

        // User turns are added before each request, but assistant turns are added only when a
        // reply arrives, so after a failure the history ends with an unanswered user turn.
        val conversation = mutableListOf<TelnyxAssistantTurn>()

        val dialog = AlertDialog.Builder(ctx)
            .setView(dialogView)
            .create()
        // A transparent window background means only the inflated layout's own background is
        // drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        closeButton.setOnClickListener { dialog.dismiss() }

        // The input is cleared and the bubble is shown before the request starts, so the message
        // appears while the answer is loading.
        fun send(text: String) {
            inputText.setText("")
            conversation.add(TelnyxAssistantTurn("user", text))
            addBubble(ctx, messagesContainer, scrollView, text, isFromUser = true)
            sendToAssistant(
                progressBar, sendButton, inputText, fragment, conversation,
                countryCode, phoneNumberType, pageContext,
                ctx, messagesContainer, scrollView, userMessage = text
            )
        }

        sendButton.setOnClickListener {
            val text = inputText.text?.toString()?.trim().orEmpty()
            // Trimmed input that is empty or only whitespace is ignored.
            if (text.isBlank()) return@setOnClickListener
            send(text)
        }

        // Voice dictation: dictated text is typed into the input box (not
        // submitted) so the user can review it before sending.
        var voiceInputBase = ""
        voiceButton.setOnClickListener {
            // Tapping while listening only stops dictation, and the mic tint is reset only by the
            // onResult or onError callbacks below.
            if (fragment.isVoiceInputListening()) {
                fragment.stopVoiceInput()
                return@setOnClickListener
            }
            if (!fragment.isVoiceInputSupported()) {
                Toast.makeText(ctx, "Voice dictation is not available on this device", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The text present when dictation starts is kept as a base, so each partial result
            // replaces the spoken part instead of adding to it: with base "Hi" and partial "call",
            // the box shows "Hi call", and a later "call me" gives "Hi call me".
            voiceInputBase = inputText.text?.toString().orEmpty()
            setVoiceInputListeningUi(voiceButton, listening = true)
            fragment.startVoiceInput(
                onPartialResult = { spoken ->
                    applyVoiceInputText(voiceInputBase, inputText, spoken)
                },
                onResult = { finalSpoken ->
                    applyVoiceInputText(voiceInputBase, inputText, finalSpoken)
                    setVoiceInputListeningUi(voiceButton, listening = false)
                },
                onError = {
                    setVoiceInputListeningUi(voiceButton, listening = false)
                }
            )
        }

        dialog.show()
        capWidthToAppColumn(dialog, ctx)

        // Opening request, sent without a user message.
        sendToAssistant(
            progressBar, sendButton, inputText, fragment, conversation,
            countryCode, phoneNumberType, pageContext,
            ctx, messagesContainer, scrollView, userMessage = null
        )
    }

    private fun scrollToBottom(scrollView: ScrollView) {
        // Posting delays the scroll until the new row has been laid out; scrolling at once would
        // use the old content height and stop short of the newest bubble.
        scrollView.post { scrollView.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /**
     * Appends one chat bubble (user = green/right-aligned, assistant =
     * blue/left-aligned) to the conversation container.
     */
    private fun addBubble(
        ctx: android.content.Context,
        messagesContainer: LinearLayout,
        scrollView: ScrollView,
        text: String,
        isFromUser: Boolean
    ) {
        val bubble = TextView(ctx).apply {
            this.text = text
            textSize = 14f
            // The 260 dp cap is converted to pixels, which is 520 px at density 2.0; the padding
            // values on the next line are raw pixels and are not scaled.
            maxWidth = (260 * resources.displayMetrics.density).toInt()
            setPadding(26, 20, 26, 20)
            elevation = 6f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                cornerRadius = 14f * resources.displayMetrics.density
                setColor(Color.parseColor(if (isFromUser) "#1B5E20" else "#0D47A1"))
            }
        }
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // This gravity can push user bubbles to the right only because the row spans the full
            // container width.
            gravity = if (isFromUser) Gravity.END else Gravity.START
            setPadding(0, 6, 0, 6)
            addView(bubble, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        messagesContainer.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        scrollToBottom(scrollView)
    }

    /**
     * A null userMessage marks the opening request, and the conversation is sent as a copy made
     * with toList.
     */
    private fun sendToAssistant(
        progressBar: ProgressBar,
        sendButton: ImageButton,
        inputText: EditText,
        fragment: DialerFragment,
        conversation: MutableList<TelnyxAssistantTurn>,
        countryCode: String,
        phoneNumberType: String,
        pageContext: PageContext,
        ctx: android.content.Context,
        messagesContainer: LinearLayout,
        scrollView: ScrollView,
        userMessage: String?
    ) {
        // Send and input stay disabled until this request finishes, so the user cannot send a
        // second message mid-request; the voice button stays enabled.
        progressBar.visibility = View.VISIBLE
        sendButton.isEnabled = false
        inputText.isEnabled = false
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns network or parsing exceptions into a failed Result, which leads to
            // the fallback bubble below.
            val result = runCatching {
                RetrofitClient.create().askTelnyxRequirementsAssistant(
                    TelnyxAssistantRequest(
                        countryCode = countryCode,
                        phoneNumberType = phoneNumberType,
                        conversation = conversation.toList(),
                        message = userMessage,
                        pageContext = if (pageContext == PageContext.FORM) "form" else "overview"
                    )
                )
            }
            // If the fragment is detached, the views are left as they are; closing the dialog
            // alone does not cancel this coroutine.
            if (!fragment.isAdded) return@launch
            progressBar.visibility = View.GONE
            sendButton.isEnabled = true
            inputText.isEnabled = true
            // reply is null when the call threw, the HTTP status was not successful, the body was
            // null or its reply field was null, and each of these cases gives the fallback bubble.
            val reply = result.getOrNull()?.takeIf { it.isSuccessful }?.body()?.reply
            if (reply != null) {
                conversation.add(TelnyxAssistantTurn("assistant", reply))
                addBubble(ctx, messagesContainer, scrollView, reply, isFromUser = false)
            } else {
                // The fallback text is never added to conversation, so the server does not see it
                // on the next request.
                addBubble(ctx, messagesContainer, scrollView,
                    "Sorry, I couldn't get an answer right now. Please try again.",
                    isFromUser = false)
            }
        }
    }

    /** Tints the dictation mic icon red while listening, black otherwise. */
    private fun setVoiceInputListeningUi(button: ImageButton, listening: Boolean) {
        // setColorFilter tints the icon image; it does not change the button background.
        button.setColorFilter(if (listening) Color.parseColor("#D32F2F") else Color.BLACK)
    }

    /**
     * Merges spoken text into the input (appended to [base]) with the caret
     * moved to the end.
     */
    private fun applyVoiceInputText(base: String, inputText: EditText, spoken: String) {
        // Trailing whitespace in the base is collapsed into a single space: with base "Call me  "
        // and spoken "now", the result is "Call me now", and a blank base gives just the spoken
        // text.
        val prefix = if (base.isBlank()) "" else base.trimEnd() + " "
        val merged = prefix + spoken
        inputText.setText(merged)
        // The caret is moved to the end so further typing follows the dictated text.
        inputText.setSelection(merged.length)
    }
}
