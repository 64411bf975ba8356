/*
 * Sends the body to this circle; on success clears the input and reloads messages, while any
 * failure leaves the typed text untouched.
 */
package com.dravelix.app.ui.circle

import android.widget.EditText
import com.dravelix.app.network.SendCircleMessageRequest

internal suspend fun CircleChatFragment.sendCircleMessage(input: EditText, body: String) {
    val response = runCatching { api.sendCircleMessage(circleId, SendCircleMessageRequest(body)) }.getOrNull()
    val success = response?.isSuccessful == true
    if (!isAdded) return
    if (success) {
        input.setText("")
        loadMessages()
    }
}
