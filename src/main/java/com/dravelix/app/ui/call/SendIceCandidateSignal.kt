/*
 * Wraps one ICE candidate into an ICE_CANDIDATE signal sent to the remote user through sendSignal.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalPayload

/**
 * Any of the three candidate fields may be null and is passed through unchanged; sdp and type are
 * not set.
 */
suspend fun CallScreenFragment.sendIceCandidateSignal(
        remoteUserId: String,
        candidate: String?,
        sdpMid: String?,
        sdpMLineIndex: Int?
    ) = sendSignal(
        "ICE_CANDIDATE",
        remoteUserId,
        SignalPayload(candidate = candidate, sdpMid = sdpMid, sdpMLineIndex = sdpMLineIndex)
    )
