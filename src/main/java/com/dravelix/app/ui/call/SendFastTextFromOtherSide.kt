/*
 * Posts text to the current call's internal fast-text endpoint, ignoring the response and any
 * failure.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.InternalFastTextRequest

suspend fun CallScreenFragment.sendFastTextFromOtherSide(text: String) {
    runCatching {
        api.sendInternalFastText(
            callId,
            InternalFastTextRequest(text)
        )
    }
}
