package com.dravelix.app.domain.telephony

import android.util.Log
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.PstnDtmfRequest
import com.dravelix.app.network.StartPstnCallRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "TelnyxPstnProvider"
private const val POLL_INTERVAL_MS = 1500L

/**
 * [PstnCallProvider] backed by the Telnyx PSTN calls exposed through [ApiService.startPstnCall].
 */
class TelnyxPstnProvider(
    private val api: ApiService,
    private val scope: CoroutineScope,
) : PstnCallProvider {

    private var callId: String? = null
    private var pollJob: Job? = null

    override fun placeCall(phoneNumber: String, displayName: String?, onStateChange: (PstnCallState) -> Unit) {
        // Cancel any prior call's poll job so two loops can't fight over onStateChange for the new call.
        pollJob?.cancel()
        pollJob = scope.launch {
            val call = try {
                // A non-success response gives a null body, so it ends up as Failed just like a
                // thrown exception.
                api.startPstnCall(StartPstnCallRequest(phoneNumber, displayName)).body()
            } catch (e: Exception) {
                Log.w(TAG, "startPstnCall failed", e)
                null
            }
            if (call == null) {
                onStateChange(PstnCallState.Failed("Could not reach Connector - check your connection and try again."))
                return@launch
            }
            callId = call.id
            var state = PstnCallState.fromStatus(call.status, call.failureReason)
            onStateChange(state)
            while (isActive && !state.isTerminal) {
                delay(POLL_INTERVAL_MS)
                // callId is read again on every pass, so close() clearing it also ends the loop at
                // its next wake-up.
                val id = callId ?: return@launch
                val polled = try {
                    api.getPstnCall(id).body()
                } catch (e: Exception) {
                    Log.w(TAG, "getPstnCall poll failed", e)
                    null
                }
                // A failed or empty poll leaves state untouched; the next poll retries silently.
                val newState = polled?.let { PstnCallState.fromStatus(it.status, it.failureReason) }
                // Only changes are reported, so repeated polls with the same status don't call
                // onStateChange again.
                if (newState != null && newState != state) {
                    state = newState
                    onStateChange(state)
                }
            }
        }
    }

    override fun sendDtmf(digit: Char) {
        // Does nothing until startPstnCall has returned and callId is set.
        val id = callId ?: return
        scope.launch {
            try {
                api.sendPstnDtmf(id, PstnDtmfRequest(digit.toString()))
            } catch (e: Exception) {
                Log.w(TAG, "sendPstnDtmf failed", e)
            }
        }
    }

    override fun endCall() {
        val id = callId ?: return
        // Best-effort; a failure is only logged.
        scope.launch {
            try {
                api.endPstnCall(id)
            } catch (e: Exception) {
                Log.w(TAG, "endPstnCall failed", e)
            }
        }
        // Stop polling right away instead of waiting for the server to confirm the end.
        pollJob?.cancel()
        pollJob = null
    }

    override fun close() {
        pollJob?.cancel()
        pollJob = null
        // Clearing callId makes later sendDtmf and endCall calls do nothing.
        callId = null
    }
}
