/*
 * Asks the server to end a call; any error, even from building the client, is ignored.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.RetrofitClient

suspend fun endCallQuietly(endedCallId: String) {
    runCatching { RetrofitClient.create().endCall(endedCallId) }
}
