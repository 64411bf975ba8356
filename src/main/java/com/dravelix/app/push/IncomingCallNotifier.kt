package com.dravelix.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.dravelix.app.R
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.ui.MainActivity

import kotlinx.coroutines.flow.MutableSharedFlow

import org.json.JSONObject

/**
 * Rings an incoming app call as a full-screen notification, for when the overlay can't be drawn.
 * Its tap opens MainActivity with the call's extras, on the ring's Accept and Decline.
 */
object IncomingCallNotifier {
    private const val CHANNEL_ID = "incoming_calls"

    fun show(
        context: Context,
        callId: String,
        callerId: String,
        callerName: String,
        callerInviteEmail: String?,
        callerLanguage: String?,
        callType: String,
        callSource: String?,
    ) {
        val intent = callIntent(context, callId, callerId, callerName, callerInviteEmail, callerLanguage, callType, callSource)
        context.getSystemService(NotificationManager::class.java)
            ?.notify(notificationId(callId), notification(context, callId, callerName, callType, intent))
        CallVibrator.start(context, callId)
        endWithRing(context, callId)
    }

    /** Calls whose ring ended, app or phone-network: the app's ring card closes on each. */
    internal val ringsEnded = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Ends [callId]'s ring: its vibration, its notification and the app's card. */
    fun ended(context: Context, callId: String) {
        CallVibrator.stop(context, callId)
        context.getSystemService(NotificationManager::class.java)?.cancel(notificationId(callId))
        ringsEnded.tryEmit(callId)
    }

    /**
     * Ends [callId]'s ring, then runs [then], on the main thread once the control route's
     * call-updated event tells that the call no longer rings: cancelled, timed out, answered or declined.
     */
    internal fun endWithRing(context: Context, callId: String, then: () -> Unit = {}) {
        val listener = object : ConnectionTransportManager.ControlEventListener {
            override fun onEvent(eventName: String, data: String) {
                val call = runCatching { JSONObject(data) }.getOrNull()
                if (eventName != "call-updated" || call?.optString("id") != callId || call.optString("status") in setOf("calling", "ringing")) return
                ConnectionTransportManager.removeControlListener(this)
                Handler(Looper.getMainLooper()).post { ended(context, callId); then() }
            }
        }
        ConnectionTransportManager.addControlListener(listener)
        Handler(Looper.getMainLooper()).postDelayed({ ConnectionTransportManager.removeControlListener(listener) }, RING_TIMEOUT_MS)
    }

    /** MainActivity, opened on the call with the extras the push brought. */
    internal fun callIntent(
        context: Context,
        callId: String,
        callerId: String,
        callerName: String,
        callerInviteEmail: String?,
        callerLanguage: String?,
        callType: String,
        callSource: String?,
    ): Intent = Intent(context, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        putExtra("extra_call_id", callId)
        putExtra("extra_caller_id", callerId)
        putExtra("extra_caller_name", callerName)
        putExtra("extra_caller_invite_email", callerInviteEmail)
        putExtra("extra_caller_language", callerLanguage)
        putExtra("extra_call_type", callType)
        putExtra("extra_call_source", callSource)
    }

    internal fun notification(context: Context, callId: String, callerName: String, callType: String, intent: Intent): Notification {
        ensureChannel(context)
        val pi = PendingIntent.getActivity(
            context,
            callId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (callType == "video") "Incoming video call" else "Incoming call")
            .setContentText(callerName)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setOngoing(true)
            .setAutoCancel(true)
            .setTimeoutAfter(RING_TIMEOUT_MS)
            .build()
    }

    internal fun notificationId(callId: String): Int = 9000 + (callId.hashCode() and 0xFFFF)

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
                )
            },
        )
    }

    /** The same cap as the ring's vibration. */
    private const val RING_TIMEOUT_MS = 60_000L
}
