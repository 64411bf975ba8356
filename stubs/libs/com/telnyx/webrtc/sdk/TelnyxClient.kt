/*
 * Stand-in for the Telnyx Android WebRTC SDK, which no package registry serves. It holds only what the
 * app's telephony line calls, written from those callers. There is no phone network here: a login is
 * accepted when the line's SIP credential is complete; an invited call stays at the far end (`calls`)
 * until that end rings, answers or hangs up, which a test asks for, and each of those comes back on the
 * line's socket as the app's line reads it. A call from the far end (`callIn`) comes to each logged-in line
 * as an invite, and to a line that logs in while it still waits.
 */
package com.telnyx.webrtc.sdk

import android.content.Context
import com.telnyx.webrtc.sdk.model.SocketMethod
import com.telnyx.webrtc.sdk.verto.receive.AnswerResponse
import com.telnyx.webrtc.sdk.verto.receive.ByeResponse
import com.telnyx.webrtc.sdk.verto.receive.InviteResponse
import com.telnyx.webrtc.sdk.verto.receive.RingingResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** A SIP credential login, with the device's push token when there is one. */
class CredentialConfig(
    val sipUser: String,
    val sipPassword: String,
    val fcmToken: String? = null,
)

/** One line to the phone network, logged in with a SIP credential. */
class TelnyxClient(context: Context) {

    @Volatile
    var isLoggedIn: Boolean = false
        private set

    /** Logs the line in; the answer is whether it is now logged in. */
    fun credentialLogin(config: CredentialConfig): Boolean {
        isLoggedIn = config.sipUser.isNotBlank() && config.sipPassword.isNotBlank()
        if (isLoggedIn) {
            lines += this
            calls.values.filter { it.isIncoming && !it.isEnded && !it.isAnswered }.forEach { it.invite(this) }
        }
        return isLoggedIn
    }

    /** Logs the line out. */
    fun disconnect() {
        isLoggedIn = false
        lines -= this
    }

    private val responses = MutableSharedFlow<SocketResponse>(extraBufferCapacity = 64)

    /** What comes back on the line's socket. */
    val socketResponses: SharedFlow<SocketResponse> get() = responses

    /** Calls [destination] from [callerIdNumber]; the call waits at the far end. */
    fun newInvite(callerIdNumber: String, destination: String, clientState: String): Call {
        val call = Call(UUID.randomUUID(), callerIdNumber, destination, clientState, this)
        calls[call.callId] = call
        return call
    }

    /** Answers a call that came in to this line. */
    fun acceptCall(callId: UUID): Call? = calls[callId]?.takeIf { it.isIncoming && !it.isEnded }?.also { it.answer() }

    /** Hangs up a call on this line, answered or not. */
    fun endCall(callId: UUID) { calls[callId]?.endCall() }

    internal fun emit(method: SocketMethod, result: Any) {
        responses.tryEmit(SocketResponse(method.methodName, result))
    }

    companion object {
        /** The calls at the far end of the phone network, by call id. */
        val calls = ConcurrentHashMap<UUID, Call>()
        private val lines: MutableSet<TelnyxClient> = ConcurrentHashMap.newKeySet()

        /** The far end calls the account's number from [callerIdNumber]: each logged-in line gets the invite. */
        fun callIn(callerIdNumber: String): Call {
            val call = Call(UUID.randomUUID(), callerIdNumber, "", "", null, isIncoming = true)
            calls[call.callId] = call
            lines.forEach { call.invite(it) }
            return call
        }
    }
}

/** One message on the line's socket: its method and what it carries. */
class SocketResponse(val method: String, val result: Any)

/** A call on the line. The far end rings, answers or hangs up when asked; the app mutes, sends tones or hangs up. */
class Call internal constructor(
    val callId: UUID,
    val callerIdNumber: String,
    val destination: String,
    val clientState: String,
    private var client: TelnyxClient?,
    val isIncoming: Boolean = false,
) {
    @Volatile var isAnswered = false
        private set
    @Volatile var isMuted = false
        private set
    @Volatile var remoteVolume = 1.0
        private set
    /** The DTMF tones sent, in order. */
    val tonesSent = mutableListOf<String>()
    @Volatile var isEnded = false
        private set
    /** The codec the two ends agreed on. */
    val audioCodec = "opus/48000"

    fun setMuted(muted: Boolean) { isMuted = muted }
    fun setRemoteVolume(volume: Double) { remoteVolume = volume }
    fun dtmf(tone: String) { tonesSent += tone }

    /** This side hangs up: the line hears its own BYE. */
    fun endCall() = hangUp("NORMAL_CLEARING")

    fun ring() = client?.emit(SocketMethod.RINGING, RingingResponse(callId))
    fun answer() { isAnswered = true; client?.emit(SocketMethod.ANSWER, AnswerResponse(callId)) }

    internal fun invite(line: TelnyxClient) {
        client = line
        line.emit(SocketMethod.INVITE, InviteResponse(callId, callerIdNumber))
    }

    /** The call ends with [cause] (a SIP cause name, such as USER_BUSY). */
    fun hangUp(cause: String) {
        if (isEnded) return
        isEnded = true
        client?.emit(SocketMethod.BYE, ByeResponse(callId, cause, CAUSE_CODES[cause] ?: 16))
    }

    private companion object {
        val CAUSE_CODES = mapOf("NORMAL_CLEARING" to 16, "USER_BUSY" to 17, "NO_ANSWER" to 19, "CALL_REJECTED" to 21, "UNALLOCATED_NUMBER" to 1)
    }
}
