/*
 * Wraps a local SDP into an ANSWER signal typed "answer" and hands it to sendSignal for the remote
 * user, for both call fragments.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalPayload

suspend fun CallScreenFragment.sendAnswerSignal(remoteUserId: String, sdp: String) = sendSignal("ANSWER", remoteUserId, SignalPayload(sdp = sdp, type = "answer"))

/**
 * Builds the same message as the CallScreenFragment version; only the parameter name differs.
 */
internal suspend fun VideoCallScreenFragment.sendAnswerSignal(remoteUserId: String, answerSdp: String) {
    sendSignal(
        "ANSWER",
        remoteUserId,
        SignalPayload(
            sdp = answerSdp,
            type = "answer"
        )
    )
}
