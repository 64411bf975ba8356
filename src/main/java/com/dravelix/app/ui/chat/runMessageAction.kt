package com.dravelix.app.ui.chat

import android.widget.Toast

import retrofit2.Response

/** Runs an API call; reloads the messages on success, otherwise shows the failure text. */
internal suspend fun ChatFragment.runMessageAction(
    call: suspend () -> Response<*>,
    failure: String
) {
    val ok = try {
        call().isSuccessful
    } catch (e: Exception) {
        // A thrown error counts as failure, like a non-2xx response.
        false
    }
    // requireContext throws if the fragment detached during the call.
    if (!isAdded) return
    if (ok) loadMessages() else Toast.makeText(requireContext(), failure, Toast.LENGTH_SHORT).show()
}
