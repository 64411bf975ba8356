/*
 * Stand-in for the Telnyx Android WebRTC SDK's socket responses (see com.telnyx.webrtc.sdk.TelnyxClient in
 * stubs/): what a ringing, answer or bye carries, as the app's PSTN provider reads it.
 */
package com.telnyx.webrtc.sdk.verto.receive

import java.util.UUID

/** A call coming in to the line, from [callerIdNumber]. */
class InviteResponse(val callId: UUID, val callerIdNumber: String)
class RingingResponse(val callId: UUID)

class AnswerResponse(val callId: UUID)

class ByeResponse(val callId: UUID, val cause: String?, val causeCode: Int?)
