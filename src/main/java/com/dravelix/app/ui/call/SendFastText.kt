package com.dravelix.app.ui.call

import com.dravelix.app.network.InternalFastTextRequest

suspend fun CallScreenFragment.sendFastText(text: String) {
        // Any exception is swallowed, so the caller never learns of failure.
        runCatching {
            api.sendInternalFastText(callId, InternalFastTextRequest(text))
        }
    }
