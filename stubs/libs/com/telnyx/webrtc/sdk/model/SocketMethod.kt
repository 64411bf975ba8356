/*
 * Stand-in for the Telnyx Android WebRTC SDK's socket methods (see com.telnyx.webrtc.sdk.TelnyxClient in
 * stubs/): the ones the app's PSTN provider reads.
 */
package com.telnyx.webrtc.sdk.model

enum class SocketMethod(val methodName: String) {
    INVITE("telnyx_rtc.invite"),
    RINGING("telnyx_rtc.ringing"),
    ANSWER("telnyx_rtc.answer"),
    BYE("telnyx_rtc.bye"),
}
