package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.SmsSendRequest
import com.dravelix.app.ui.common.capWidthToAppColumn
import kotlinx.coroutines.launch

// Manual SMS compose dialog opened from DialerFragment.
// The recipient number is typed directly into this dialog.
object SmsComposeDialog {

    fun show(fragment: DialerFragment, onSent: () -> Unit) {
        val context = fragment.requireContext()
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_sms_compose, null)
        val numberInput = dialogView.findViewById<EditText>(R.id.smsComposeNumberInput)
        val capabilityWarning = dialogView.findViewById<TextView>(R.id.smsComposeCapabilityWarning)
        val voiceButton = dialogView.findViewById<ImageButton>(R.id.smsComposeVoiceButton)
        val messageInput = dialogView.findViewById<EditText>(R.id.smsComposeInputText)
        val progress = dialogView.findViewById<ProgressBar>(R.id.smsComposeProgress)
        val sendButton = dialogView.findViewById<Button>(R.id.smsComposeSendButton)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Fetched silently once the compose dialog opens so the user knows upfront if this
        // number can even do SMS.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // Any failure here (an exception, a non-2xx response or an empty body) gives a null
            // capability. In that case no warning is shown and Send stays enabled.
            val capability = runCatching {
                RetrofitClient.create().getSmsCapability()
            }.getOrNull()?.takeIf { it.isSuccessful }?.body()
            // The request suspends, so the fragment may have been detached by now. Stop before
            // touching any dialog views.
            if (!fragment.isAdded) return@launch
            if (capability != null && !capability.capable) {
                capabilityWarning.text = buildString {
                    append("This phone number is not capable of sending or receiving SMS")
                    capability.reason?.let { append(": ").append(it) } ?: append(".")
                }
                capabilityWarning.visibility = View.VISIBLE
                sendButton.isEnabled = false
            }
        }

        // Captured when dictation begins so partial STT results are appended to whatever the user
        // had already typed, rather than replacing it word-by-word.
        var voiceBaseText = ""

        voiceButton.setOnClickListener {
            if (fragment.isVoiceInputListening()) {
                fragment.stopVoiceInput()
                return@setOnClickListener
            }
            if (!fragment.isVoiceInputSupported()) {
                Toast.makeText(context, "Voice dictation is not available on this device", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The base is captured once per dictation session. Each partial is applied to this
            // base, so a newer partial replaces the older one instead of stacking on it.
            voiceBaseText = messageInput.text?.toString().orEmpty()
            setVoiceListeningUi(voiceButton, true)
            fragment.startVoiceInput(
                onPartialResult = { partial -> applyVoiceText(voiceBaseText, messageInput, partial) },
                onResult = { finalText ->
                    applyVoiceText(voiceBaseText, messageInput, finalText)
                    setVoiceListeningUi(voiceButton, false)
                },
                onError = { setVoiceListeningUi(voiceButton, false) },
            )
        }

        sendButton.setOnClickListener {
            flashAndSend(sendButton, numberInput, messageInput, context, progress, fragment, onSent, dialog)
        }
        dialogView.findViewById<View>(R.id.smsComposeCloseButton).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        // Caps the dialog width to the app column.
        dialog.capWidthToAppColumn(context, -1)
    }

    // Tints just the mic glyph red while dictation is active, black otherwise.
    private fun setVoiceListeningUi(button: ImageButton, listening: Boolean) {
        val color = if (listening) Color.parseColor("#D32F2F") else Color.BLACK
        button.setColorFilter(color)
    }

    private fun applyVoiceText(base: String, input: EditText, text: String) {
        // For example, base "Hi  " plus "there" gives "Hi there". A blank base gives the spoken
        // text alone.
        val combined = if (base.isBlank()) text else base.trimEnd() + " " + text
        input.setText(combined)
        // This keeps the cursor at the end, after the dictated words.
        input.setSelection(combined.length)
    }

    // Flashes the Send button dark green (restoring its own original text color afterwards)
    // before sending; the dialog is dismissed on success.
    private fun flashAndSend(
        sendButton: Button,
        numberInput: EditText,
        messageInput: EditText,
        context: Context,
        progress: ProgressBar,
        fragment: DialerFragment,
        onSent: () -> Unit,
        dialog: AlertDialog,
    ) {
        // The color is read once, before it is first set to white, and kept in the button's tag,
        // so the delayed restore puts back the button's own color.
        val originalColor = (sendButton.tag as? Int)
            ?: sendButton.currentTextColor.also { sendButton.tag = it }
        sendButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#1B5E20"))
        sendButton.setTextColor(Color.WHITE)
        // The flash runs even when the validation below rejects the input.
        sendButton.postDelayed({
            sendButton.backgroundTintList = null
            sendButton.setTextColor(originalColor)
        }, 700L)

        // Input is trimmed, so whitespace-only fields count as empty.
        val number = numberInput.text?.toString()?.trim().orEmpty()
        val text = messageInput.text?.toString()?.trim().orEmpty()
        if (number.isBlank()) {
            Toast.makeText(context, "Enter a phone number", Toast.LENGTH_SHORT).show()
            return
        }
        if (text.isBlank()) {
            Toast.makeText(context, "Enter a message", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling Send blocks duplicate sends while the request is in flight. It is re-enabled
        // after either outcome.
        sendButton.isEnabled = false
        progress.visibility = View.VISIBLE

        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // A send counts as successful only when the response is 2xx and the body has a
            // non-null message. Anything else shows the retry toast.
            val message = runCatching {
                RetrofitClient.create().sendSms(SmsSendRequest(number, text))
            }.getOrNull()?.takeIf { it.isSuccessful }?.body()?.message

            if (!fragment.isAdded) return@launch
            sendButton.isEnabled = true
            progress.visibility = View.GONE
            if (message != null) {
                onSent()
                dialog.dismiss()
            } else {
                Toast.makeText(context, "Could not send SMS - please try again", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
