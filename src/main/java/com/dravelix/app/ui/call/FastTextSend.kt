/*
 * Sends text for the current call through the API, and any thrown error is swallowed.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.InternalFastTextRequest

internal suspend fun CallScreenFragment.sendFastText(text: String) {
    try {
        api.sendInternalFastText(callId, InternalFastTextRequest(text))
    } catch (e: Throwable) {
        // Errors are ignored.
    }
}
