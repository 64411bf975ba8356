/*
 * Stand-in for the Telnyx Android WebRTC SDK, which no package registry serves. It holds only what the
 * app's telephony line calls, written from those callers. There is no phone network here: a login is
 * accepted when the line's SIP credential is complete, and nothing is dialled.
 */
package com.telnyx.webrtc.sdk

import android.content.Context

/** A SIP credential login, with the device's push token when there is one. */
class CredentialConfig(
    val sipUser: String,
    val sipPassword: String,
    val fcmToken: String? = null,
)

/** One line to the phone network, logged in with a SIP credential. */
class TelnyxClient(context: Context) {

    @Volatile
    var isLoggedIn: Boolean = false
        private set

    /** Logs the line in; the answer is whether it is now logged in. */
    fun credentialLogin(config: CredentialConfig): Boolean {
        isLoggedIn = config.sipUser.isNotBlank() && config.sipPassword.isNotBlank()
        return isLoggedIn
    }

    /** Logs the line out. */
    fun disconnect() {
        isLoggedIn = false
    }
}
