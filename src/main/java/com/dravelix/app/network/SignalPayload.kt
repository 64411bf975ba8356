/*
 * Holds signaling data whose fields all default to null, so each message sets only the fields it
 * uses.
 */
package com.dravelix.app.network

data class SignalPayload(
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val usernameFragment: String? = null,
    val type: String? = null,
    val torSessionToken: String? = null,
    val torSessionKeyBase64: String? = null,
    val keyEpoch: Int? = null,
)
