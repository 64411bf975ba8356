/*
 * Hands a remote ICE candidate to the engine with the payload's sdpMid and line index.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.network.SignalPayload

fun addCandidate(engine: AudioCallEngine, candidate: String, payload: SignalPayload) = engine.addIceCandidate(candidate, payload.sdpMid, payload.sdpMLineIndex)
