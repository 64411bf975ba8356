/*
 * Packs an ICE candidate with its sdpMid and sdpMLineIndex into a SignalPayload and sends it to
 * the remote user as an ICE_CANDIDATE signal. There is one overload for each fragment type, and
 * both build the same payload.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalPayload

@Suppress("LongParameterList")
internal suspend fun CallScreenFragment.sendIceCandidate(
    remoteUserId: String,
    candidate: String?,
    sdpMid: String?,
    sdpMLineIndex: Int?,
) {
    sendSignal(
        "ICE_CANDIDATE",
        remoteUserId,
        SignalPayload(
            candidate = candidate,
            sdpMid = sdpMid,
            sdpMLineIndex = sdpMLineIndex,
        ),
    )
}

/**
 * Unlike the CallScreenFragment overload, this one requires a non-null candidate string.
 */
internal suspend fun VideoCallScreenFragment.sendIceCandidate(
    remoteUserId: String,
    candidate: String,
    sdpMid: String?,
    sdpMLineIndex: Int?
) {
    sendSignal(
        "ICE_CANDIDATE",
        remoteUserId,
        SignalPayload(
            candidate = candidate,
            sdpMid = sdpMid,
            sdpMLineIndex = sdpMLineIndex
        )
    )
}
