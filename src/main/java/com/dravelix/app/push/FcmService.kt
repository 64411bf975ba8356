/*
 * Receives Firebase push messages and sends each one to a single handler based on its payload.
 * Telnyx phone-call pushes are recognised first, by a call_id inside the metadata JSON. Everything
 * else is routed on its type field to location, geo-alert, chat, circle-chat or app-call handling,
 * and unknown types are logged and dropped. App calls must win IncomingCallGate.claim, then hold a
 * timed partial wake lock while a background server check decides whether dispatchIncomingCallUi
 * shows anything. Fresh FCM tokens go to the backend through registerToken, but only while an auth
 * token is stored.
 */
package com.dravelix.app.push

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import com.dravelix.app.data.LocationForegroundService
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.WebRtcFactoryPool
import com.dravelix.app.domain.telephony.TelnyxLine
import com.dravelix.app.network.PushTokenRequest
import com.dravelix.app.network.RetrofitClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class FcmService : FirebaseMessagingService() {

    /**
     * Every token refresh is forwarded to the backend. If no one is logged in, the token is not
     * sent, and nothing in this class sends it later.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        registerToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        Log.d("FcmService", "onMessageReceived: data=$data from=${message.from} messageId=${message.messageId}")

        // ── Telnyx incoming phone call ────────────────────────────────────────
        // The call details arrive as a JSON string in `metadata`; a malformed
        // string is treated as no details at all.
        val metadata = data["metadata"]
        // The substring test only gates the JSON parse. Invalid JSON, or a blank call_id, does not
        // return here, so such a message falls through to the type-based routing below.
        if (metadata != null && metadata.contains("call_id")) {
            val meta = runCatching { JSONObject(metadata) }.getOrNull()
            // optString gives an empty string for a missing key, so a missing call_id behaves like
            // a blank one.
            val telnyxCallId = meta?.optString("call_id") ?: ""
            if (telnyxCallId.isNotBlank()) {
                // A message field containing "Missed", in any letter case, is treated as the call
                // ending. It only clears PstnIncomingCalls and is never passed to TelnyxLine.
                if (data["message"]?.contains("Missed", ignoreCase = true) == true) {
                    PstnIncomingCalls.ended(applicationContext, telnyxCallId)
                    return
                }
                Log.d("FcmService", "Telnyx incoming phone call $telnyxCallId from ${meta?.optString("caller_number")}")
                // The raw metadata reaches TelnyxLine even when the line is busy, so it learns of
                // the call although nothing rings.
                TelnyxLine.onPush(applicationContext, metadata)
                // Only ring when the line isn't already in use.
                if (!TelnyxLine.isBusy) {
                    PstnIncomingCalls.show(
                        applicationContext,
                        telnyxCallId,
                        meta?.optString("caller_number"),
                        meta?.optString("caller_name"),
                    )
                }
                // The method returns whether or not a ringing UI was shown, so Telnyx pushes never
                // reach the type checks below.
                return
            }
        }

        // ── Location refresh request ──────────────────────────────────────────
        val type = data["type"]
        if (type == "location_refresh_requested") {
            Log.d("FcmService", "Location refresh requested via push - requesting immediate fix")
            LocationForegroundService.requestImmediateUpdate(applicationContext)
            return
        }

        // ── Location trust status ─────────────────────────────────────────────
        if (type == "location_trust_status") {
            val status = data["status"]
            Log.d("FcmService", "Location trust status via push: $status")
            // Only the exact string NO_TRUST passes true. A missing or any other status passes
            // false.
            LocationForegroundService.notifyTrustStatus(applicationContext, status == "NO_TRUST")
            return
        }

        // ── Geo Alert: custom alert tone + body text ─────────────────────────
        if (type == "geo_alert") {
            // A missing title falls back to "Geo Alert" and a missing body to an empty string. The
            // same values feed both the notification and the overlay.
            val alertTitle = data["title"] ?: "Geo Alert"
            val alertBody  = data["body"]  ?: ""
            val toneId     = data["toneId"]
            Log.d("FcmService", "Showing geo-alert notification: $alertBody")
            GeoAlertNotifier.show(applicationContext, alertTitle, alertBody, toneId, data["targetUserId"], data["contactName"])
            // Also start the overlay service for the alert.
            val overlay = Intent(applicationContext, GeoAlertOverlayService::class.java)
                .putExtra("extra_title", alertTitle)
                .putExtra("extra_body", alertBody)
                .putExtra("extra_target_user_id", data["targetUserId"])
                .putExtra("extra_target_name", data["contactName"])
            // Android expects a service started this way to call startForeground soon after it
            // starts.
            ContextCompat.startForegroundService(applicationContext, overlay)
            return
        }

        // ── Chat message: heads-up notification + in-chat tone ──────────────
        if (type == "chat_message") {
            // A message without a senderId is dropped with no tone and no notification.
            val senderId = data["senderId"].orEmpty()
            if (senderId.isBlank()) return
            if (ChatPresence.isViewing(senderId)) {
                // Already reading this conversation - just play the tone, no banner.
                ChatMessageNotifier.playInChatSound(applicationContext, isCircle = false)
            } else {
                ChatMessageNotifier.show(
                    context = applicationContext,
                    senderId = senderId,
                    senderName = data["senderName"] ?: "New message",
                    text = data["text"].orEmpty(),
                    hasImage = data["hasImage"] == "true",
                )
            }
            return
        }

        // ── Circle chat message: heads-up notification + in-chat tone ───────
        if (type == "circle_message") {
            val circleId = data["circleId"].orEmpty()
            if (circleId.isBlank()) return
            if (ChatPresence.isViewingCircle(circleId)) {
                // Unlike direct chats, the group tone is played here.
                ChatMessageNotifier.playInChatSound(applicationContext, isCircle = true)
            } else {
                ChatMessageNotifier.showCircle(
                    context = applicationContext,
                    circleId = circleId,
                    circleName = data["circleName"] ?: "Group",
                    senderName = data["senderName"].orEmpty().ifBlank { "Someone" },
                    text = data["text"].orEmpty(),
                    hasImage = data["hasImage"] == "true",
                )
            }
            return
        }

        // ── Incoming call ─────────────────────────────────────────────────────
        if (type != "incoming_call") {
            Log.d("FcmService", "Ignoring message - type is not incoming_call")
            return
        }

        // The run block returns from onMessageReceived itself, so no later step runs without a
        // callId.
        val callId = data["callId"] ?: run {
            Log.d("FcmService", "Ignoring incoming_call message - missing callId")
            return
        }

        // Pre-build the WebRTC factory so answering doesn't pay its init cost;
        // a failure here is ignored.
        runCatching {
            // Warm-up happens before the gate claim, so a duplicate delivery still triggers it.
            WebRtcFactoryPool.warmUp(applicationContext)
        }

        val callerId = data["callerId"] ?: ""
        val callerName = data["callerName"] ?: "Unknown caller"
        val callerInviteEmail = data["callerInviteEmail"]
        val callerLanguage = data["callerLanguage"]
        val callType = data["callType"] ?: "audio"
        val callSource = data["callSource"]

        // Claim the callId so only one delivery path produces a ringing UI.
        if (!IncomingCallGate.claim(callId)) {
            Log.d("FcmService", "Call $callId already claimed elsewhere - skipping")
            return
        }

        // Grab a wake lock *before* any async work so the CPU stays on long
        // enough to show the call UI.
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Connector:FcmIncomingCall"
        )
        // The 20-second timeout frees the lock even if the network check hangs. The finally block
        // below normally releases it sooner.
        wakeLock.acquire(20_000)

        // Check with the server that the call is still ringing before showing
        // any UI, so a stale push doesn't ring again.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val sessionManager = SessionManager(applicationContext)
                val stillLive = runCatching {
                    val auth = sessionManager.getAuthToken()
                    // Without a stored token, configure is skipped and create() uses whatever
                    // configuration RetrofitClient already holds.
                    if (auth != null) RetrofitClient.configure(auth)
                    val response = RetrofitClient.create().getCall(callId)
                    val status = response.body()?.status
                    // Unsuccessful response or unknown status → can't tell, still ring.
                    if (response.isSuccessful && status != null) {
                        // Only these two statuses count as live. For example, "ringing" shows the
                        // UI, while "answered" drops the push and releases the gate.
                        listOf("calling", "ringing").contains(status)
                    } else {
                        true
                    }
                }.getOrDefault(true) // can't verify → fail open, still ring
                if (!stillLive) {
                    Log.d("FcmService", "Call $callId is already resolved server-side - dropping stale push, not ringing")
                    // Releasing the claim undoes the claim taken above, so the gate no longer
                    // holds this callId.
                    IncomingCallGate.release(callId)
                    return@launch
                }
                // This call runs on the IO coroutine, not the main thread, and the wake lock is
                // still held.
                dispatchIncomingCallUi(callId, callerId, callerName, callerInviteEmail, callerLanguage, callType, callSource)
            } finally {
                // The isHeld check matters because the lock may already have timed out, and
                // Android throws when releasing a lock that is no longer held.
                if (wakeLock.isHeld) wakeLock.release()
            }
        }
    }

    /**
     * Chooses one of two call UIs and passes the same caller fields to either. The nullable fields
     * may be passed as null extras.
     */
    private fun dispatchIncomingCallUi(
        callId: String,
        callerId: String,
        callerName: String,
        callerInviteEmail: String?,
        callerLanguage: String?,
        callType: String,
        callSource: String?,
    ) {
        // Route to the overlay when draw-over-apps is granted, otherwise to a
        // full-screen notification.
        if (Settings.canDrawOverlays(this)) {
            Log.d("FcmService", "Showing overlay for callId=$callId callerName=$callerName callType=$callType")
            val intent = Intent(this, IncomingCallOverlayService::class.java).apply {
                putExtra("extra_call_id", callId)
                putExtra("extra_caller_id", callerId)
                putExtra("extra_caller_name", callerName)
                putExtra("extra_caller_invite_email", callerInviteEmail)
                putExtra("extra_caller_language", callerLanguage)
                putExtra("extra_call_type", callType)
                putExtra("extra_call_source", callSource)
            }
            // Using startForegroundService lets the overlay service start while the app is in the
            // background.
            ContextCompat.startForegroundService(this, intent)
            return
        }
        Log.d("FcmService", "No overlay permission - showing full-screen notification for callId=$callId callerName=$callerName callType=$callType")
        IncomingCallNotifier.show(
            context = applicationContext,
            callId = callId,
            callerId = callerId,
            callerName = callerName,
            callerInviteEmail = callerInviteEmail,
            callerLanguage = callerLanguage,
            callType = callType,
            callSource = callSource,
        )
    }

    /**
     * The auth token is read on the calling thread before launching. Only the network request runs
     * on IO, and any exception there is logged with its message and not retried.
     */
    private fun registerToken(token: String) {
        val sessionManager = SessionManager(applicationContext)
        val authToken = sessionManager.getAuthToken() ?: return // Not logged in - skip
        CoroutineScope(Dispatchers.IO).launch {
            try {
                RetrofitClient.configure(authToken)
                RetrofitClient.create().registerPushToken(PushTokenRequest(token))
            } catch (e: Exception) {
                Log.w("FcmService", "Failed to register push token: ${e.message}")
            }
        }
    }
}
