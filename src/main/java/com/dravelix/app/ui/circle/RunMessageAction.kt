/*
 * Runs a message API call, counting exceptions as failure, then toasts the error text or reloads
 * messages, but only while still attached.
 */
package com.dravelix.app.ui.circle

import android.widget.Toast
import retrofit2.Response

internal suspend fun CircleChatFragment.runMessageAction(
    call: suspend () -> Response<*>,
    errorText: String
) {
    val success = try {
        call().isSuccessful
    } catch (e: Exception) {
        false
    }
    if (!isAdded) return
    if (!success) {
        Toast.makeText(requireContext(), errorText, Toast.LENGTH_SHORT).show()
    } else {
        loadMessages()
    }
}
