/*
 * Ends the call on the server and ignores any failure.
 */
package com.dravelix.app.ui.call

private suspend fun CallScreenFragment.reportMediaPermanentlyLostShared() {
    runCatching { api.endCall(callId) }
}
