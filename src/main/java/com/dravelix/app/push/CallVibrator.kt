package com.dravelix.app.push

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import java.util.Collections

/**
 * Drives the incoming-call vibration with the system vibrator directly, keeping
 * it alive until [stop] is called or the [MAX_RING_MS] cap is reached.
 */
object CallVibrator {
    private val PATTERN = longArrayOf(0, 1000, 1000)
    private val handler = Handler(Looper.getMainLooper())
    private var autoStop: Runnable? = null

    // Call IDs we've already been told to stop, so a late start(callId) for one
    // of them keeps the phone quiet. A synchronized set so it's safe to touch
    // from other threads.
    private val handledCalls = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * With a null callId the handled-call check is skipped, so the vibration always starts.
     */
    fun start(context: Context, callId: String? = null) {
        // Honour a recent stop for this very call: restarting it would re-arm a
        // looping vibration after the call was already handled.
        if (callId != null && handledCalls.contains(callId)) return
        val appContext = context.applicationContext
        // With no vibrator service this returns before arming the auto-stop timer.
        val vibrator = getVibrator(appContext) ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Pattern is 0 ms delay, 1000 ms on, 1000 ms off; repeat index 0 loops it until
                // cancelled.
                vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(PATTERN, 0)
            }
        } catch (_: Throwable) {
        }
        // Drop the previous timer so a repeated start gets a full 60 s cap from now.
        autoStop?.let { handler.removeCallbacks(it) }
        autoStop = Runnable { cancelEverywhere(appContext) }
        handler.postDelayed(autoStop!!, MAX_RING_MS)
    }

    fun stop(context: Context, callId: String? = null) {
        // Remember this call is handled so any in-flight / late start() for it
        // won't restart the buzz after it's been stopped.
        if (callId != null) {
            handledCalls.add(callId)
            synchronized(handledCalls) {
                // The set keeps insertion order, so first() is the oldest stopped call; at most 32
                // are kept. Iterating a synchronized set needs this explicit lock.
                while (handledCalls.size > 32) handledCalls.remove(handledCalls.first())
            }
        }
        stopAll(context)
    }

    fun stopAll(context: Context) {
        val appContext = context.applicationContext
        autoStop?.let { handler.removeCallbacks(it) }
        autoStop = null
        cancelEverywhere(appContext)
        // Re-issue the cancel a few more times over the next moments.
        handler.postDelayed({ cancelEverywhere(appContext) }, 400)
        handler.postDelayed({ cancelEverywhere(appContext) }, 1500)
    }

    private fun cancelEverywhere(context: Context) {
        try { getVibrator(context)?.cancel() } catch (_: Throwable) {}
        // On S and later, the manager cancel also covers vibrators other than the default one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val mgr = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                mgr?.cancel()
            } catch (_: Throwable) {}
        }
    }

    private fun getVibrator(context: Context): Vibrator? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mgr = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            mgr?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    // Hard cap so we never buzz forever if something goes wrong.
    private const val MAX_RING_MS = 60_000L
}
