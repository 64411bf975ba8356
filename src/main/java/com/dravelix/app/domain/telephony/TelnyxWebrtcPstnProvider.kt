/*
 * Places outgoing PSTN calls and follows incoming ones over the shared TelnyxLine, turning socket
 * events for one call into PstnCallState callbacks. placeCall runs in scope and goes through these
 * steps: prepare translation, fetch the SIP credential, start the line, wait until it is ready,
 * create the invite, then follow it. follow records callId and replaces the single eventsJob
 * collector. The call-control methods act on that callId and return false or "?" when no call is
 * active. pstnCallId is filled in asynchronously, so currentPstnCallId can return null early in a
 * call.
 */
package com.dravelix.app.domain.telephony

import android.content.Context
import android.util.Log
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.PstnTranslationPrepareRequest
import com.dravelix.app.network.PstnTranslationPrepareResponse
import com.telnyx.webrtc.sdk.model.SocketMethod
import com.telnyx.webrtc.sdk.verto.receive.AnswerResponse
import com.telnyx.webrtc.sdk.verto.receive.ByeResponse
import com.telnyx.webrtc.sdk.verto.receive.RingingResponse
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * PSTN calls placed and received over the shared Telnyx WebRTC line ([TelnyxLine]).
 */
class TelnyxWebrtcPstnProvider(
    private val context: Context,
    private val api: ApiService,
    private val scope: CoroutineScope,
) : PstnCallProvider {

    /**
     * Set only by follow and cleared by endCall or by a matching BYE; every call-control method
     * checks it first.
     */
    private var callId: UUID? = null
    /**
     * At most one collector is tracked; follow cancels the previous job before launching a new
     * one.
     */
    private var eventsJob: Job? = null
    private var pstnCallId: String? = null
    override fun currentPstnCallId(): String? = pstnCallId

    override fun placeCall(phoneNumber: String, displayName: String?, onStateChange: (PstnCallState) -> Unit) {
        scope.launch {
            onStateChange(PstnCallState.Calling)

            // Prepare the translation session; a failure leaves pstnCallId null and the call goes on.
            val prep: PstnTranslationPrepareResponse? =
                runCatching { api.preparePstnTranslation(PstnTranslationPrepareRequest(phoneNumber)) }
                    .getOrNull()
                    ?.let { r -> if (r.isSuccessful) r.body() else null }
            pstnCallId = prep?.pstnCallId

            // The SIP credential supplies the caller-ID number for the outgoing leg.
            val sip = try {
                val r = api.getSipCredential()
                if (r.isSuccessful) r.body() else null
            } catch (e: Exception) {
                Log.w("TelnyxWebrtcPstn", "getSipCredential failed", e)
                // Only a thrown exception gets the connectivity message; a non-2xx response or an
                // empty body falls through as null.
                onStateChange(PstnCallState.Failed("Could not reach Connector - check your connection and try again.")); return@launch
            }
            // Any server refusal of the credential request is reported to the user as no number
            // being set up.
            if (sip == null) {
                onStateChange(PstnCallState.Failed("No phone number set up yet - buy a number on the Phone screen first.")); return@launch
            }

            // The line must be started before awaitReady; if it never becomes ready, the call
            // fails before any invite is sent.
            TelnyxLine.start(context)
            if (!TelnyxLine.awaitReady()) {
                onStateChange(PstnCallState.Failed("Could not connect to the phone line - try again.")); return@launch
            }
            // Invite: caller-ID number, dialed number, client state.
            val invite = TelnyxLine.newInvite(
                sip.callerIdNumber ?: "",
                phoneNumber,
                prep?.clientState ?: "",
            )
            // When no invite is created, follow is never reached, so no events are collected for
            // this attempt.
            if (invite == null) {
                onStateChange(PstnCallState.Failed("Could not start the call - try again.")); return@launch
            }
            // Calling was already reported; Ringing and Connected now arrive only from line
            // events.
            follow(invite.callId, onStateChange)
        }
    }

    override fun setCallMicMuted(muted: Boolean): Boolean {
        val id = callId ?: return false
        return TelnyxLine.setMicMuted(id, muted)
    }

    override fun negotiatedAudio(): String {
        val id = callId ?: return "?"
        return TelnyxLine.negotiatedAudio(id)
    }

    override fun setRemoteVolume(volume: Double): Boolean {
        val id = callId ?: return false
        return TelnyxLine.setRemoteVolume(id, volume)
    }

    override fun sendDtmf(digit: Char) {
        val id = callId ?: return
        TelnyxLine.dtmf(id, digit.toString())
    }

    /**
     * This does not cancel eventsJob, so a later BYE for the ended call is still reported through
     * onStateChange.
     */
    override fun endCall() {
        callId?.let { TelnyxLine.endCall(it) }
        callId = null
    }

    /**
     * Ends any active call first, then stops event collection, so no further state callbacks
     * follow.
     */
    override fun close() { endCall(); eventsJob?.cancel(); eventsJob = null }

    /**
     * Follows an inbound call already answered by [TelnyxLine] and then looks up its PSTN
     * call id from the server.
     */
    fun attachIncoming(incomingCallId: String, onStateChange: (PstnCallState) -> Unit) {
        // A string that is not a UUID is reported as Failed and the call is never followed.
        val id = runCatching { UUID.fromString(incomingCallId) }.getOrNull()
        if (id == null) {
            onStateChange(PstnCallState.Failed("The call could not be found.")); return
        }
        follow(id, onStateChange)
        // Connected is reported at once because the call is already answered; no ANSWER event is
        // awaited.
        onStateChange(PstnCallState.Connected)

        // Up to 6 attempts, 700 ms apart, until the server returns the PSTN call id.
        scope.launch {
            // Each failed attempt waits 700 ms, including the last, so giving up takes at least
            // 4200 ms. If every attempt fails, pstnCallId stays as it was.
            repeat(6) {
                val prep = runCatching { api.preparePstnIncomingTranslation() }.getOrNull()
                val body = if (prep?.isSuccessful == true) prep.body() else null
                if (body != null) {
                    pstnCallId = body.pstnCallId; return@launch
                }
                delay(700L)
            }
        }
    }

    /** Collect the shared event stream, filter to this call, map Telnyx methods to local states. */
    private fun follow(id: UUID, onStateChange: (PstnCallState) -> Unit) {
        callId = id
        eventsJob?.cancel()
        eventsJob = scope.launch {
            TelnyxLine.events.collect { e ->
                // Only events whose call id matches this call are handled.
                when (e.method) {
                    // Matches compare against the captured id, not the callId field, so this
                    // collector reacts only to its own call even after the field changes.
                    SocketMethod.RINGING.methodName ->
                        if ((e.result as? RingingResponse)?.callId == id) onStateChange(PstnCallState.Ringing)
                    SocketMethod.ANSWER.methodName ->
                        if ((e.result as? AnswerResponse)?.callId == id) onStateChange(PstnCallState.Connected)
                    SocketMethod.BYE.methodName -> {
                        val bye = e.result as? ByeResponse ?: return@collect
                        if (bye.callId != id) return@collect
                        val cause = bye.cause
                        Log.w("TelnyxWebrtcPstn", "BYE cause=${bye.cause} causeCode=${bye.causeCode}")
                        // For example, cause "USER_BUSY" maps to Busy, while a null or unlisted
                        // cause maps to Ended.
                        val state = when (cause) {
                            "USER_BUSY" -> PstnCallState.Busy
                            // ORIGINATOR_CANCEL is treated as a missed call.
                            "ORIGINATOR_CANCEL" -> PstnCallState.NoAnswer
                            "UNALLOCATED_NUMBER", "INVALID_NUMBER_FORMAT" -> PstnCallState.UnavailableDestination
                            "CALL_REJECTED" -> PstnCallState.Declined
                            "NO_ANSWER" -> PstnCallState.NoAnswer
                            else -> PstnCallState.Ended
                        }
                        // callId is cleared before the callback so controls are already inactive
                        // when the listener reacts; cancelling then ends this collector after the
                        // BYE.
                        callId = null; onStateChange(state); eventsJob?.cancel()
                    }
                }
            }
        }
    }
}

/*
 * Defines only a private log tag for telephony provider logging.
 */
private const val TAG = "TelnyxWebrtcPstn"
