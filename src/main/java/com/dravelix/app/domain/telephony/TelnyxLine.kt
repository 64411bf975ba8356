package com.dravelix.app.domain.telephony

import android.content.Context
import android.util.Log
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.push.PstnIncomingCalls
import com.google.firebase.messaging.FirebaseMessaging
import com.telnyx.webrtc.sdk.Call
import com.telnyx.webrtc.sdk.CredentialConfig
import com.telnyx.webrtc.sdk.SocketResponse
import com.telnyx.webrtc.sdk.TelnyxClient
import com.telnyx.webrtc.sdk.verto.receive.ByeResponse
import com.telnyx.webrtc.sdk.verto.receive.InviteResponse
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The log tag is file-private, so other files in this package can declare their own TAG.
 */
private const val TAG = "TelnyxLine"

/**
 * The account's line to the phone network: logged in with the account's SIP credential once a
 * session exists, logged out on logout.
 */
object TelnyxLine {

    private const val READY_TIMEOUT_MS = 10_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ready = MutableStateFlow(false)
    private var client: TelnyxClient? = null
    private var startJob: Job? = null

    /** Fetches the line's credential from the backend and logs the line in; a started line is kept. */
    @Synchronized
    fun start(context: Context) {
        if (ready.value || startJob?.isActive == true) return
        val appContext = context.applicationContext
        startJob = scope.launch {
            val credential = runCatching { RetrofitClient.create().getSipCredential() }
                .onFailure { Log.w(TAG, "SIP credential request failed: ${it.message}") }
                .getOrNull()?.takeIf { it.isSuccessful }?.body() ?: return@launch
            val line = synchronized(this@TelnyxLine) {
                if (!isActive) return@launch
                client ?: TelnyxClient(appContext).also { client = it; forward(it, appContext) }
            }
            val loggedIn = line.credentialLogin(
                CredentialConfig(credential.sipUsername, credential.sipPassword, pushToken())
            )
            synchronized(this@TelnyxLine) {
                if (client !== line) return@launch
                ready.value = loggedIn
            }
            Log.i(TAG, "line logged in: ${ready.value}")
        }
    }

    /** True while a call is up on the line. */
    @Volatile
    var isBusy: Boolean = false
        private set

    private val calls = ConcurrentHashMap<UUID, Call>()
    private val lineEvents = MutableSharedFlow<SocketResponse>(extraBufferCapacity = 64)
    private var forwardJob: Job? = null

    /** What comes back on the line for its calls: ringing, answer and bye. */
    val events: SharedFlow<SocketResponse> get() = lineEvents

    /** Calls that came in to the line and are not answered yet. */
    private val incoming = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * A call ended by a bye leaves the line, and an unanswered incoming one stops ringing; the line is busy
     * while any call is on it. The line listens before it logs in, so that no invite is missed.
     */
    private fun forward(line: TelnyxClient, context: Context) {
        forwardJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            line.socketResponses.collect { response ->
                (response.result as? InviteResponse)?.let { incoming += it.callId }
                (response.result as? ByeResponse)?.let {
                    calls.remove(it.callId)
                    if (incoming.remove(it.callId)) PstnIncomingCalls.ended(context, it.callId.toString())
                }
                isBusy = calls.isNotEmpty()
                lineEvents.emit(response)
            }
        }
    }

    /** Calls [destination] from the caller id [callerId] on a logged-in line; null when the line is not in. */
    fun newInvite(callerId: String, destination: String, clientState: String): Call? {
        val line = client?.takeIf { ready.value } ?: return null
        return line.newInvite(callerId, destination, clientState).also {
            calls[it.callId] = it
            isBusy = true
        }
    }

    fun setMicMuted(callId: UUID, muted: Boolean): Boolean = calls[callId]?.let { it.setMuted(muted); true } ?: false

    /** The codec the call's two ends agreed on, or "?" for a call not on the line. */
    fun negotiatedAudio(callId: UUID): String = calls[callId]?.audioCodec ?: "?"

    fun setRemoteVolume(callId: UUID, volume: Double): Boolean = calls[callId]?.let { it.setRemoteVolume(volume); true } ?: false

    fun dtmf(callId: UUID, digit: String) { calls[callId]?.dtmf(digit) }

    fun endCall(callId: UUID) { calls[callId]?.endCall() }

    /** Answers a call that came in to the line; false when no such call waits. */
    fun answer(callId: UUID): Boolean {
        incoming.remove(callId)
        val call = client?.acceptCall(callId) ?: return false
        calls[callId] = call
        isBusy = true
        return true
    }

    /** Rejects a call that came in to the line; its bye stops the ring. */
    fun reject(callId: UUID) { client?.endCall(callId) }

    /** An incoming-call push: the line logs in, if it isn't, so that the call reaches it. */
    fun onPush(context: Context, metadata: String) {
        Log.d(TAG, "incoming call push: $metadata")
        start(context)
    }

    /** Logs the line out. */
    @Synchronized
    fun stop() {
        startJob?.cancel()
        startJob = null
        forwardJob?.cancel()
        forwardJob = null
        calls.clear()
        incoming.clear()
        isBusy = false
        client?.disconnect()
        client = null
        ready.value = false
    }

    /** True once the line is logged in, false when it is not within the timeout. */
    suspend fun awaitReady(): Boolean =
        withTimeoutOrNull(READY_TIMEOUT_MS) { ready.first { it } } ?: false

    /** The device's push token for incoming calls; null where the push service is not there. */
    private suspend fun pushToken(): String? = runCatching {
        suspendCancellableCoroutine<String?> { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener(TelnyxLineOnSuccessListener { cont.resume(it as? String) })
                .addOnFailureListener { cont.resume(null) }
        }
    }.getOrNull()
}
