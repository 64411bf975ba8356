package com.dravelix.app.push

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import com.dravelix.app.data.SessionManager
import com.dravelix.app.databinding.DialogIncomingCallBinding
import com.dravelix.app.network.RetrofitClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Rings an incoming app call as a card drawn over other apps (draw-over-apps granted): Accept
 * opens MainActivity on the call and answers it, Cancel declines it on the server.
 */
class IncomingCallOverlayService : Service() {

    private var overlay: View? = null
    private var callId: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("extra_call_id")
        if (intent == null || id == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val callerId = intent.getStringExtra("extra_caller_id").orEmpty()
        val callerName = intent.getStringExtra("extra_caller_name").orEmpty()
        val callerLanguage = intent.getStringExtra("extra_caller_language")
        val callType = intent.getStringExtra("extra_call_type") ?: "audio"
        val callSource = intent.getStringExtra("extra_call_source")
        val callIntent = IncomingCallNotifier.callIntent(
            this, id, callerId, callerName, intent.getStringExtra("extra_caller_invite_email"),
            callerLanguage, callType, callSource,
        )
        startForeground(
            IncomingCallNotifier.notificationId(id),
            IncomingCallNotifier.notification(this, id, callerName, callType, callIntent),
        )
        // A newer call replaces the card of the previous one.
        removeOverlay()
        callId = id
        CallVibrator.start(this, id)
        IncomingCallNotifier.endWithRing(this, id) { if (callId == id) finish(id) }

        val binding = DialogIncomingCallBinding.inflate(LayoutInflater.from(this))
        binding.showCaller(callType, callerName, callerLanguage, callSource)
        binding.incomingCallAcceptButton.setOnClickListener {
            // The card's Accept answers; the ring's notification alone only shows the call.
            startActivity(callIntent.putExtra(EXTRA_CALL_ACCEPTED, true))
            finish(id)
        }
        binding.incomingCallCancelButton.setOnClickListener {
            decline(id)
            finish(id)
        }
        val params = overlayLayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
        ).apply { gravity = Gravity.TOP }
        runCatching { getSystemService(WindowManager::class.java).addView(binding.root, params) }
            .onSuccess { overlay = binding.root }
            .onFailure { Log.w("IncomingCallOverlay", "overlay not drawn: ${it.message}") }
        return START_NOT_STICKY
    }

    private fun decline(id: String) {
        val token = SessionManager(applicationContext).getAuthToken() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                RetrofitClient.configure(token)
                RetrofitClient.create().declineCall(id)
            }.onFailure { Log.w("IncomingCallOverlay", "decline failed: ${it.message}") }
        }
    }

    private fun finish(id: String) {
        CallVibrator.stop(this, id)
        removeOverlay()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        callId = null
    }

    private fun removeOverlay() {
        overlay?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        overlay = null
    }

    override fun onDestroy() {
        callId?.let { CallVibrator.stop(this, it) }
        removeOverlay()
        super.onDestroy()
    }
}

/** An app call's intent extra: the call was accepted on the overlay's card, so MainActivity answers it. */
internal const val EXTRA_CALL_ACCEPTED = "extra_call_accepted"

/** The incoming card's caller, as the overlay and MainActivity's ring show it. */
internal fun DialogIncomingCallBinding.showCaller(callType: String, callerName: String, callerLanguage: String?, callSource: String?) {
    incomingCallDialogTitle.text = if (callType == "video") "Incoming video call" else "Incoming call"
    incomingCallDialogName.text = callerName
    incomingCallDialogLanguageRow.visibility = if (callerLanguage.isNullOrBlank()) View.GONE else View.VISIBLE
    incomingCallDialogLanguageName.text = callerLanguage.orEmpty()
    incomingCallDialogSourceBadge.visibility = if (callSource.isNullOrBlank()) View.GONE else View.VISIBLE
    incomingCallDialogSourceBadge.text = callSource.orEmpty()
}

/** A full-width window over other apps, for the push package's overlays. */
internal fun overlayLayoutParams(height: Int, flags: Int) = WindowManager.LayoutParams(
    WindowManager.LayoutParams.MATCH_PARENT,
    height,
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        @Suppress("DEPRECATION")
        WindowManager.LayoutParams.TYPE_PHONE
    },
    flags,
    PixelFormat.TRANSLUCENT,
)
