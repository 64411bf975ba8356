/*
 * Keeps a foreground service running with an ongoing call notification and mirrors its lifetime in
 * a process-wide LiveData flag. start() makes the system call onStartCommand, which creates the
 * channel if needed, goes to the foreground and posts true. stop() ends the service, and onDestroy
 * then posts false. The flag lives in the companion, so every instance and observer shares one
 * value.
 */
package com.dravelix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dravelix.app.R
import com.dravelix.app.ui.MainActivity

/**
 * Keeps an app-to-app call alive while the app is in the background: an ongoing notification that
 * opens the app, for as long as the call screen says a call runs. isCallActive tells other audio
 * users (group voice) to step aside meanwhile.
 */
class CallForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        // The channel must exist before this on Android O and later, and a service begun with
        // startForegroundService must reach this call promptly. Repeated starts reuse
        // NOTIFICATION_ID, so the notification is replaced rather than added.
        startForeground(NOTIFICATION_ID, buildNotification())
        callActive.postValue(true)
        // If the system kills the service, it is not recreated; a new start() is needed.
        return START_NOT_STICKY
    }

    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Connector call")
            .setContentText("Call in progress")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(open)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so its name and description are not updated here.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ongoing call", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while a call is running, so it keeps going with the app in the background."
                setShowBadge(false)
            },
        )
    }

    override fun onDestroy() {
        callActive.postValue(false)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "call_ongoing"
        private const val NOTIFICATION_ID = 4201
        /**
         * Starts false, so observers see no call until the first start command.
         */
        private val callActive = MutableLiveData(false)

        fun isCallActive(): LiveData<Boolean> = callActive

        fun start(context: Context) {
            val intent = Intent(context, CallForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
