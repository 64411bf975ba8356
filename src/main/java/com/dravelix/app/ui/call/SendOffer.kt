/*
 * Wraps a local SDP offer as an OFFER signal for one remote user and hands it to sendSignal.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalPayload

internal suspend fun VideoCallScreenFragment.sendOffer(remoteUserId: String, offerSdp: String) {
    sendSignal(
        "OFFER",
        remoteUserId,
        SignalPayload(
            sdp = offerSdp,
            type = "offer"
        )
    )
}
