/*
 * Returns true only when the server-time request succeeds; any exception counts as false.
 */
package com.dravelix.app.ui.call

internal suspend fun VideoCallScreenFragment.pingServer(): Boolean {
    return runCatching { api.getServerTime().isSuccessful }.getOrDefault(false)
}
