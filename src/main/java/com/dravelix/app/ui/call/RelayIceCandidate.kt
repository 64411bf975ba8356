/*
 * Wraps the ICE candidate send in runOrHold instead of calling sendIceCandidate directly.
 */
package com.dravelix.app.ui.call

@Suppress("LongParameterList")
internal suspend fun CallScreenFragment.relayIceCandidate(
    remoteUserId: String,
    candidate: String?,
    sdpMid: String?,
    sdpMLineIndex: Int?,
) = runOrHold { sendIceCandidate(remoteUserId, candidate, sdpMid, sdpMLineIndex) }
