/*
 * Stand-in for Google Play services' location API (play-services-location), which needs Play services on
 * a device: only the members the app calls. Fixes come from Android's own LocationManager (GPS provider,
 * else the network provider), which Robolectric serves. No activity recognition runs here: transition
 * requests are accepted and no transition is ever reported.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/**
 * Location calls are answered from Android's LocationManager rather than Play services' fused
 * provider, and no activity recognition runs, so transitions are never delivered.
 */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long, val minUpdateDistanceMeters: Float) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minInterval = intervalMillis
        private var minDistance = 0f
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minInterval = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minDistance = meters }
        fun build() = LocationRequest(priority, intervalMillis, minInterval, minDistance)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    private fun provider(): String =
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        // The request's priority and minimum update interval are ignored here, unlike the fused
        // provider, which honours both.
        manager.requestLocationUpdates(provider(), request.intervalMillis, request.minUpdateDistanceMeters, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    /** The next fix of the provider, or its last known one if none comes; null once [token] is cancelled. */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> {
        val result = TaskCompletionSource<Location?>()
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                result.trySetResult(location)
            }
        }
        // The priority argument is ignored: the fix comes from GPS when it is enabled, else from
        // the network provider.
        manager.requestLocationUpdates(provider(), 0L, 0f, listener, Looper.getMainLooper())
        manager.getLastKnownLocation(provider())?.let { listener.onLocationChanged(it) }
        token?.onCanceledRequested { manager.removeUpdates(listener); result.trySetResult(null) }
        return result.task
    }
}

object DetectedActivity {
    const val IN_VEHICLE = 0
    const val ON_BICYCLE = 1
    const val ON_FOOT = 2
    const val STILL = 3
    const val WALKING = 7
    const val RUNNING = 8
}

class ActivityTransition private constructor(val activityType: Int, val transitionType: Int) {
    class Builder {
        private var type = 0
        private var transition = ACTIVITY_TRANSITION_ENTER
        fun setActivityType(activityType: Int) = apply { type = activityType }
        fun setActivityTransition(transitionType: Int) = apply { transition = transitionType }
        fun build() = ActivityTransition(type, transition)
    }

    companion object {
        const val ACTIVITY_TRANSITION_ENTER = 0
        const val ACTIVITY_TRANSITION_EXIT = 1
    }
}

class ActivityTransitionRequest(val transitions: List<ActivityTransition>)

class ActivityTransitionEvent(val activityType: Int, val transitionType: Int, val elapsedRealTimeNanos: Long)

class ActivityTransitionResult(val transitionEvents: List<ActivityTransitionEvent>) {
    companion object {
        /**
         * Always false and null here, whatever the intent holds, unlike Play services, which read
         * a transition result from the intent.
         */
        fun hasResult(intent: Intent?): Boolean = false
        fun extractResult(intent: Intent?): ActivityTransitionResult? = null
    }
}

object ActivityRecognition {
    fun getClient(context: Context) = ActivityRecognitionClient()
}

class ActivityRecognitionClient {
    /**
     * Both calls succeed without registering anything, so the PendingIntent is never sent.
     */
    fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, intent: PendingIntent): Task<Void> = Tasks.forResult(null)
    fun removeActivityTransitionUpdates(intent: PendingIntent): Task<Void> = Tasks.forResult(null)
}
