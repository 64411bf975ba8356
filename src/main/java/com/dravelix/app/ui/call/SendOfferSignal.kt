/*
 * Sends the local SDP to the remote user as an OFFER signal typed "offer".
 */
package com.dravelix.app.ui.call

import com.dravelix.app.network.SignalPayload

suspend fun CallScreenFragment.sendOfferSignal(remoteUserId: String, sdp: String) = sendSignal("OFFER", remoteUserId, SignalPayload(sdp = sdp, type = "offer"))
