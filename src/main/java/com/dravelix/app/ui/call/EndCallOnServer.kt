/*
 * Asks the server to end this call and ignores any thrown failure.
 */
package com.dravelix.app.ui.call

internal suspend fun VideoCallScreenFragment.endCallOnServer() {
    runCatching {
        api.endCall(callId)
    }
}
