package com.dravelix.app.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.UpdateLocationRequest
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

private const val ACTION_ACTIVITY_TRANSITION = "com.dravelix.app.action.ACTIVITY_TRANSITION"
private const val ACTIVITY_TRANSITION_REQUEST_CODE = 5102
private const val CHANNEL_ID = "location_sharing"
private const val NOTIFICATION_ID = 5101

private const val CADENCE_FLOOR_MS = 4_000L
private const val CADENCE_SLOWDOWN_HOLD_MS = 90_000L
private const val POSSIBLY_STOPPED_WINDOW_MS = 5 * 60_000L

private const val CADENCE_TARGET_SPACING_M = 50
private const val MAX_TRUSTED_ACCURACY_M = 100f
private const val MOVEMENT_CONFIRM_DISTANCE_M = 30f
private const val MOVEMENT_CONFIRM_SPEED_MS = 0.5f

private val INITIAL_SPEC = RequestSpec(10_000L, 5_000L, 0f)

// Cadence bands: speed threshold (m/s) paired with its request spec, fastest first.
private val CADENCE_BANDS: List<Pair<Float, RequestSpec>> =
    listOf(
        8.33f to RequestSpec(4_000L, 4_000L, 0f),
        5.0f to RequestSpec(6_000L, 4_000L, 0f),
        3.33f to RequestSpec(10_000L, 5_000L, 0f),
        0f to RequestSpec(15_000L, 10_000L, 0f)
    )

/**
 * This is the 0f band (15 s / 10 s), so it follows that entry if the list is reordered or edited.
 */
private val MOVING_SPEC: RequestSpec = CADENCE_BANDS.last().second

private val STATIONARY_SPEC = RequestSpec(55_000L, 50_000L, 0f)

// No-trust timing tiers.
private val NO_TRUST_SPEC = RequestSpec(10_000L, 8_000L, 0f)
private const val NO_TRUST_MAX_DURATION_MS = 10 * 60_000L

/**
 * LocationForegroundService — keeps live location sharing alive while the app is in the background.
 *
 * Tracking moves between STATIONARY, MOVING and POSSIBLY_STOPPED. Movement signals (activity
 * transitions and the significant-motion sensor) trigger one-shot fixes that confirm real movement;
 * while moving, the request cadence follows the fix's own speed via [CADENCE_BANDS]. A non-moving
 * fix while MOVING opens a 5-minute window before falling back to STATIONARY.
 *
 * A no-trust signal (see [notifyTrustStatus]) swaps in [NO_TRUST_SPEC] until a trust-restored
 * signal arrives or a 10-minute safety-net timeout passes, after which the normal cadence for the
 * current state ([currentStateSpec]) is restored.
 */
class LocationForegroundService : Service() {

    companion object {
        private const val TAG = "LocationForegroundService"
        private const val CHANNEL_ID = "location_sharing"
        private const val NOTIFICATION_ID = 5101

        private const val ACTION_FORCE_REFRESH = "com.dravelix.app.action.FORCE_LOCATION_REFRESH"
        private const val ACTION_NO_TRUST = "com.dravelix.app.action.LOCATION_NO_TRUST"
        private const val ACTION_TRUST_RESTORED = "com.dravelix.app.action.LOCATION_TRUST_RESTORED"

        /** Activity types whose ENTER transition counts as a movement signal. */
        private val MOVEMENT_ACTIVITY_TYPES = setOf(
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE,
        )

        /**
         * Process-wide mirror of the running instance's [isRunning], so the companion can tell whether
         * a start intent will reach a live, already-tracking service.
         */
        @Volatile
        private var serviceIsAlive: Boolean = false

        /** True if the user has granted FINE or COARSE location. The service can't do anything useful without either. */
        fun hasLocationPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        fun start(context: Context) {
            if (!hasLocationPermission(context)) {
                Log.i(TAG, "start() ignored - no location permission, so there is nothing this service could do")
                return
            }
            ContextCompat.startForegroundService(
                context,
                Intent(context, LocationForegroundService::class.java),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationForegroundService::class.java))
        }

        /**
         * Asks the service to post one immediate fix instead of waiting for the next interval. If the
         * service is alive the intent is delivered with startService(); otherwise the service is
         * started as a foreground service.
         */
        fun requestImmediateUpdate(context: Context) {
            if (!hasLocationPermission(context)) {
                Log.i(TAG, "requestImmediateUpdate ignored - no location permission on this device")
                return
            }
            val intent = Intent(context, LocationForegroundService::class.java)
                .setAction(ACTION_FORCE_REFRESH)
            // A live instance is already in the foreground, so a plain startService is enough to
            // reach it.
            if (serviceIsAlive) {
                context.startService(intent)
            } else {
                try {
                    ContextCompat.startForegroundService(context, intent)
                } catch (e: Exception) {
                    // The system may refuse a foreground-service start from the background; skip this
                    // refresh instead of crashing the caller.
                    Log.w(TAG, "requestImmediateUpdate: could not start (background-start restriction?) - skipping this refresh: ${e.message}")
                }
            }
        }

        /**
         * Forwards a no-trust / trust-restored signal to the running service. No-op if the service
         * isn't alive.
         */
        fun notifyTrustStatus(context: Context, noTrust: Boolean) {
            // Signals sent while the service is not alive are dropped, not queued.
            if (!serviceIsAlive) return
            val action = if (noTrust) ACTION_NO_TRUST else ACTION_TRUST_RESTORED
            context.startService(
                Intent(context, LocationForegroundService::class.java).setAction(action),
            )
        }
    }

    /**
     * Main dispatcher, with location callbacks on mainLooper below, so the coroutine code and the
     * location callback run on the main thread. SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var activityRecognitionClient: ActivityRecognitionClient? = null

    /**
     * Lazy, so the client is first built on the first post, which only happens after
     * onStartCommand has passed the RetrofitClient.configure step.
     */
    private val api: ApiService by lazy { RetrofitClient.create() }

    private var isRunning = false
    /** Sets [isRunning] and mirrors it into the process-wide [serviceIsAlive]. */
    private fun setRunning(value: Boolean) {
        isRunning = value
        // This flag is volatile because the companion reads it from whatever thread calls it.
        serviceIsAlive = value
    }

    /**
     * elapsedRealtimeNanos of the last fix posted to /me/location, or 0 if nothing has been sent yet;
     * used to skip posting the same fix twice.
     */
    private var lastPostedFixNanos: Long = 0L

    // ── Adaptive-cadence state ────────────────────────────────────────────────
    private var trackingState: TrackingState = TrackingState.STATIONARY

    /**
     * True while a no-trust signal is in effect (see [NO_TRUST_SPEC]). Orthogonal to [trackingState] /
     * [cadenceBandFloor] below: entering/leaving no-trust mode always force-swaps the live spec
     * regardless of what those say, and exiting it calls [installSpec]([currentStateSpec]), which
     * re-derives the correct normal spec from wherever they are *right now*.
     */
    private var isNoTrust = false

    /** Safety-net timeout started by [armNoTrustTimeout]; cancelled by [exitNoTrustMode]. */
    private var noTrustTimeoutJob: Job? = null

    /**
     * Where the phone was when it last settled into STATIONARY — the baseline [isConfirmedMovement]
     * measures against. Kept separate from [lastMovingReferenceLocation] below.
     */
    private var stationaryReferenceLocation: Location? = null

    /**
     * The previous fix while MOVING / POSSIBLY_STOPPED. [evaluateContinuedMovement] measures
     * displacement from it, and it becomes the stationary baseline once a stop is confirmed.
     */
    private var lastMovingReferenceLocation: Location? = null

    /**
     * The 5-minute stop timer, pending only while POSSIBLY_STOPPED.
     */
    private var possiblyStoppedJob: Job? = null

    /**
     * Sticky cadence band, tracked by its min-speed floor — see [CADENCE_BANDS].
     * -1f means no band engaged yet this moving session.
     */
    private var cadenceBandFloor = -1f
    /**
     * The elapsedRealtime in ms of the last move to a higher-speed band; 0 means none this
     * session.
     */
    private var cadenceRaisedAtMs = 0L

    /**
     * The in-flight movement check; onMovementSignal skips while it is active.
     */
    private var movementCheckJob: Job? = null

    // ── Receivers ─────────────────────────────────────────────────────────────
    private val activityTransitionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without a transition result are ignored.
            if (!ActivityTransitionResult.hasResult(intent)) return
            val result = ActivityTransitionResult.extractResult(intent) ?: return
            // Only ENTER events for movement types count; EXIT events and other activities are
            // ignored.
            if (result.transitionEvents.any {
                    it.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER &&
                        it.activityType in MOVEMENT_ACTIVITY_TYPES
                }
            ) {
                onMovementSignal()
            }
        }
    }
    private var receiverRegistered = false

    private var sensorManager: SensorManager? = null

    // ── Service lifecycle ─────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        ensureChannel()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        activityRecognitionClient = ActivityRecognition.getClient(this)
        // With no SensorManager, the significant-motion paths do nothing.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager

        val transitionFilter = IntentFilter("com.dravelix.app.action.ACTIVITY_TRANSITION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(activityTransitionReceiver, transitionFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(activityTransitionReceiver, transitionFilter)
        }
        receiverRegistered = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without location permission there is nothing to do: satisfy the foreground-start contract
        // if possible, drop the notification again and stop.
        if (!hasLocationPermission()) {
            runCatching {
                startForeground(NOTIFICATION_ID, buildNotification())
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }.onFailure { e ->
                Log.w(TAG, "started without location permission and could not promote (${e.javaClass.simpleName}) - stopping")
            }
            stopSelf()
            return START_NOT_STICKY
        }

        // Every start command re-promotes, since any startForegroundService call must be followed
        // by startForeground.
        startForeground(NOTIFICATION_ID, buildNotification())

        // Configure Retrofit with the current auth token so we can POST location updates.
        SessionManager(this).getAuthToken()?.let { RetrofitClient.configure(it) }

        // A start command asking for an immediate update — posts one fresh fix right away without
        // resetting anything (see requestImmediateUpdate()). Only an already-running instance acts on it.
        if (intent?.action == ACTION_FORCE_REFRESH && isRunning) {
            requestForcedFix()
        }

        // No-trust/trust-restored signals (see [notifyTrustStatus]), handled after the permission guard above.
        if (intent?.action == ACTION_NO_TRUST && isRunning) enterNoTrustMode()
        if (intent?.action == ACTION_TRUST_RESTORED && isRunning) exitNoTrustMode()

        // Only the first command of an instance initialises tracking; later commands only carry
        // actions.
        if (!isRunning) {
            setRunning(true)

            // Reset adaptive-cadence state for a fresh engagement: trust nothing, start stationary.
            trackingState = TrackingState.STATIONARY
            stationaryReferenceLocation = null
            lastMovingReferenceLocation = null
            possiblyStoppedJob?.cancel()
            possiblyStoppedJob = null

            // INITIAL_SPEC stays only until the first fix arrives; handleNewLocation then installs
            // STATIONARY_SPEC.
            installSpec(INITIAL_SPEC)
            startActivityTransitionUpdates()
            armSignificantMotionSensor()
        }
        // START_STICKY: the system recreates the service after killing it.
        return START_STICKY
    }

    override fun onDestroy() {
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        stopActivityTransitionUpdates()

        sensorManager?.let { sm ->
            val sigMotion = sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
            if (sigMotion != null) sm.cancelTriggerSensor(significantMotionListener, sigMotion)
        }

        if (receiverRegistered) {
            try {
                unregisterReceiver(activityTransitionReceiver)
            } catch (_: IllegalArgumentException) {
                // Already unregistered.
            }
            receiverRegistered = false
        }

        // The alive flag is cleared before the scope is cancelled, so the companion stops routing
        // intents here while teardown finishes.
        setRunning(false)
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // ── Activity Recognition ──────────────────────────────────────────────────

    private fun hasActivityRecognitionPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACTIVITY_RECOGNITION,
        ) == PackageManager.PERMISSION_GRANTED

    private fun startActivityTransitionUpdates() {
        if (!hasActivityRecognitionPermission()) return
        val client = activityRecognitionClient ?: return
        val transitions = buildList {
            for (activity in MOVEMENT_ACTIVITY_TYPES) {
                add(
                    ActivityTransition.Builder()
                        .setActivityType(activity)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build(),
                )
            }
        }
        // Delivery goes through [pendingIntent] to [activityTransitionReceiver], registered in
        // onCreate() as not exported.
        client.requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), pendingIntent())
    }

    private fun stopActivityTransitionUpdates() {
        if (!hasActivityRecognitionPermission()) return
        // If the permission was revoked after start, the removal is skipped.
        activityRecognitionClient?.removeActivityTransitionUpdates(pendingIntent())
    }

    /**
     * FLAG_MUTABLE — Play Services adds the transition result (the Intent extra
     * [activityTransitionReceiver] reads via [ActivityTransitionResult.hasResult]) to the intent it
     * fires, which only works if the wrapped PendingIntent is mutable.
     */
    private fun pendingIntent(): PendingIntent =
        PendingIntent.getBroadcast(
            this,
            5102,
            Intent("com.dravelix.app.action.ACTIVITY_TRANSITION").setPackage(packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // ── Significant motion sensor ─────────────────────────────────────────────

    /**
     * Armed when tracking starts. One-shot sensor: auto-cancels after it fires, so the listener
     * re-arms it on every delivery.
     */
    private fun armSignificantMotionSensor() {
        val sm = sensorManager ?: return
        val sig = sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) ?: return
        sm.requestTriggerSensor(significantMotionListener, sig)
    }

    private val significantMotionListener = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent) {
            onMovementSignal()
            // One-shot sensor self-cancels after delivery — always re-arm so we keep catching
            // future wake events.
            armSignificantMotionSensor()
        }
    }

    /**
     * Shared entry point for activity transitions and the significant-motion sensor: takes a fix and,
     * if it doesn't confirm movement, a second one 15 seconds later.
     */
    private fun onMovementSignal() {
        // No check runs while already MOVING, since steady updates track movement then, and only
        // one check runs at a time.
        if (trackingState == TrackingState.MOVING) return
        if (movementCheckJob?.isActive == true) return

        // A null first fix is not posted; the coroutine still waits 15 s and tries once more.
        movementCheckJob = serviceScope.launch {
            val firstFix = fetchOneShotLocation()

            if (firstFix != null) {
                postLocation(firstFix)
                if (isConfirmedMovement(firstFix)) {
                    transitionToMoving(firstFix)
                    return@launch
                }
            }

            delay(15_000L)

            // If the second fix also fails, the state stays unchanged until the next movement
            // signal.
            val secondFix = fetchOneShotLocation() ?: return@launch
            postLocation(secondFix)
            if (isConfirmedMovement(secondFix)) {
                transitionToMoving(secondFix)
            }
        }
    }

    /**
     * Confirms real movement from GPS speed or from displacement beyond max(30m, accuracy),
     * independently of Activity Recognition. Distance is measured against
     * [stationaryReferenceLocation] — where *this* stop actually began — or, outside STATIONARY,
     * against [lastMovingReferenceLocation], so a long stop in one spot cannot manufacture
     * "movement" out of normal GPS jitter around one anchor point.
     */
    private fun isConfirmedMovement(fix: Location): Boolean {
        // Speed above 0.5 m/s (1.8 km/h) counts as movement without any distance check.
        if (fix.hasSpeed() && fix.speed > 0.5f) return true
        // A fix worse than 100 m accuracy is too coarse to judge displacement, so it never
        // confirms movement unless its speed already did above.
        if (fix.hasAccuracy() && fix.accuracy > 100f) return false
        val reference = (
            if (trackingState == TrackingState.STATIONARY) stationaryReferenceLocation
            else lastMovingReferenceLocation
        ) ?: return true  // no baseline yet — default to moving
        val distance = reference.distanceTo(fix)
        // Example: a reference accuracy of 45 m and a fix accuracy of 20 m give a threshold of 45
        // m, so a 40 m displacement is not movement.
        val threshold = maxOf(
            30f,
            if (fix.hasAccuracy()) fix.accuracy else 0f,
            if (reference.hasAccuracy()) reference.accuracy else 0f,
        )
        return distance > threshold
    }

    private fun transitionToMoving(fix: Location) {
        trackingState = TrackingState.MOVING
        possiblyStoppedJob?.cancel()
        possiblyStoppedJob = null
        lastMovingReferenceLocation = fix
        // Resetting the floor to -1f matches no band, so applyCadenceForSpeed below always
        // installs the band for this fix's speed. MOVING_SPEC is installed first so that a fix
        // without speed, which applyCadenceForSpeed ignores, still leaves a moving cadence in
        // place.
        cadenceBandFloor = -1f
        cadenceRaisedAtMs = 0L
        installSpec(MOVING_SPEC)
        applyCadenceForSpeed(fix)
    }

    // ── FusedLocationProvider: steady-state location updates ──────────────────

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            handleNewLocation(location)
        }
    }

    /** Posts every fix, then advances the tracking state from it. */
    private fun handleNewLocation(location: Location) {
        postLocation(location)
        when (trackingState) {
            TrackingState.STATIONARY -> {
                // The first fix after a fresh start becomes the baseline instead of counting as
                // movement, since isConfirmedMovement returns true whenever there is no baseline.
                // It also replaces INITIAL_SPEC with STATIONARY_SPEC.
                val first = stationaryReferenceLocation == null
                if (!first && isConfirmedMovement(location)) {
                    transitionToMoving(location)
                    return
                }
                // still STATIONARY — just refresh the anchor point toward the current stop spot
                stationaryReferenceLocation = location
                if (first) installSpec(STATIONARY_SPEC)
            }
            TrackingState.MOVING, TrackingState.POSSIBLY_STOPPED ->
                evaluateContinuedMovement(location)
        }
    }

    /**
     * Picks the cadence band for the fix's own speed. Moves to a higher-speed band at once; drops to
     * a lower-speed band only once 90 seconds have passed since the last move up.
     */
    private fun applyCadenceForSpeed(location: Location) {
        // A fix without speed keeps the current spec unchanged.
        if (!location.hasSpeed()) return
        val speed = location.speed
        // This relies on CADENCE_BANDS being ordered from the highest floor down and on some band
        // matching every speed the fix can report. If no band matches, first() throws
        // NoSuchElementException.
        val target = CADENCE_BANDS.first { speed >= it.first.toFloat() }
        val targetBandFloor = target.first.toFloat()
        // Staying in the same band skips the remove/request cycle in installRawSpec.
        if (targetBandFloor == cadenceBandFloor) return

        // Despite its name, rising is true when moving to a lower-speed band, because that band
        // has a lower floor. Only that direction waits out the 90 seconds since the last move up.
        // Example: with the floor at -1f, any band with a floor of 0 or more is not rising, so it
        // installs at once and stamps cadenceRaisedAtMs.
        val rising = targetBandFloor < cadenceBandFloor
        val now = SystemClock.elapsedRealtime()
        if (rising && (now - cadenceRaisedAtMs) < 90_000L) return

        cadenceBandFloor = targetBandFloor
        if (!rising) cadenceRaisedAtMs = now
        // Integer division, so a 4500 ms interval logs as 4 s.
        val timeBudgetSeconds = target.second.intervalMs / 1000
        // This value is only logged. Example: 10 m/s with a 5000 ms interval gives 50 m between
        // fixes.
        val distanceBudgetM = (speed * target.second.intervalMs / 1000f).toInt()
        val distanceBudgetMRounded = maxOf(distanceBudgetM, 0)
        Log.i(
            TAG,
            "cadence ${timeBudgetSeconds}s at ${"%.0f".format(speed * 3.6f)} km/h -> about ${distanceBudgetMRounded}m between fixes (target 50m)",
        )
        installSpec(target.second)
    }

    /**
     * Updates the cadence, then checks whether this fix still shows movement (speed above 0.5 m/s or
     * displacement beyond max(30m, accuracy) from the previous fix). A non-moving fix while MOVING
     * opens the stop-confirmation window; a moving fix while POSSIBLY_STOPPED cancels it.
     */
    private fun evaluateContinuedMovement(location: Location) {
        applyCadenceForSpeed(location)

        val previous = lastMovingReferenceLocation
        // Only this fix's accuracy widens the threshold, not the previous fix's. With no previous
        // fix, distanceMoved is false and only speed can count.
        val distanceMoved = previous != null && previous.distanceTo(location) >
            maxOf(30f, if (location.hasAccuracy()) location.accuracy else 0f)
        val isDrivingFix = (location.hasSpeed() && location.speed > 0.5f) || distanceMoved
        // The reference advances on every fix, so displacement is measured fix to fix, not from
        // where the moving session began.
        lastMovingReferenceLocation = location

        if (isDrivingFix) {
            if (trackingState == TrackingState.POSSIBLY_STOPPED) {
                trackingState = TrackingState.MOVING
                possiblyStoppedJob?.cancel()
                possiblyStoppedJob = null
            }
        } else if (trackingState == TrackingState.MOVING) {
            trackingState = TrackingState.POSSIBLY_STOPPED
            schedulePossiblyStoppedTimeout()
        }
    }

    /** Falls back to STATIONARY if no movement resumes within 5 minutes. */
    private fun schedulePossiblyStoppedTimeout() {
        // Only one stop timer exists at a time; scheduling again restarts the full 5 minutes.
        possiblyStoppedJob?.cancel()
        possiblyStoppedJob = serviceScope.launch {
            delay(300_000L)
            // The state is rechecked because a moving fix may have returned it to MOVING just
            // before the timer fired.
            if (trackingState == TrackingState.POSSIBLY_STOPPED) {
                trackingState = TrackingState.STATIONARY
                // Re-anchor the stationary baseline at the last place actually left from, so the
                // next onMovementSignal()'s distance check compares against *this* stop's spot.
                stationaryReferenceLocation = lastMovingReferenceLocation
                // The band is cleared so that the next moving session starts from a fresh band
                // choice.
                cadenceBandFloor = -1f
                cadenceRaisedAtMs = 0L
                installSpec(STATIONARY_SPEC)
            }
        }
    }

    // ── Force-refresh ─────────────────────────────────────────────────────────

    /** Fetches one fresh fix and posts it. */
    private fun requestForcedFix() {
        serviceScope.launch {
            val location = fetchOneShotLocation() ?: return@launch
            postLocation(location)
        }
    }

    /**
     * Coroutine-friendly high-accuracy one-shot fix. Returns null if there is no client, the request
     * fails, or any exception is thrown (e.g. SecurityException without permission).
     */
    private suspend fun fetchOneShotLocation(): Location? {
        val client = fusedLocationClient ?: return null
        return try {
            suspendCancellableCoroutine { cont ->
                val cts = CancellationTokenSource()
                // Cancelling the coroutine also cancels the pending Play Services request.
                cont.invokeOnCancellation { cts.cancel() }
                client
                    .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
                    .addOnSuccessListener { loc -> if (cont.isActive) cont.resume(loc) }
                    .addOnFailureListener { if (cont.isActive) cont.resume(null) }
            }
        } catch (e: Exception) {
            null
        }
    }

    // ── Request cadence installation ──────────────────────────────────────────

    /**
     * Installs [spec], or [NO_TRUST_SPEC] instead whenever [isNoTrust] is currently true — the
     * state-transition paths (transitionToMoving, applyCadenceForSpeed, the possibly-stopped
     * timeout) all go through here, so gating it here covers all of them at once.
     */
    private fun installSpec(spec: RequestSpec) {
        installRawSpec(if (isNoTrust) NO_TRUST_SPEC else spec)
    }

    private fun installRawSpec(spec: RequestSpec) {
        val client = fusedLocationClient ?: return
        // The old request is removed first so that exactly one request is ever attached to
        // locationCallback.
        client.removeLocationUpdates(locationCallback)
        // The Fused Location Provider never gets an interval below 4 s. Example: a spec asking for
        // 1000 ms is requested at 4000 ms.
        val waitBetween = maxOf(spec.intervalMs, 4000L)
        val waitMin = maxOf(spec.minUpdateIntervalMs, 4000L)
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, waitBetween)
            .setMinUpdateIntervalMillis(waitMin)
            .setMinUpdateDistanceMeters(spec.minDisplacementM)
            .build()
        client.requestLocationUpdates(request, locationCallback, mainLooper)
    }

    /** Restores whichever normal (non-no-trust) spec matches wherever [trackingState]/[cadenceBandFloor] are right now. */
    private fun currentStateSpec(): RequestSpec = when (trackingState) {
        TrackingState.STATIONARY -> STATIONARY_SPEC
        TrackingState.MOVING,
        TrackingState.POSSIBLY_STOPPED ->
            CADENCE_BANDS.firstOrNull { it.first.toFloat() == cadenceBandFloor }?.second
                ?: MOVING_SPEC
    }

    private fun enterNoTrustMode() {
        // A repeated no-trust signal only pushes the 10-minute timeout back.
        if (isNoTrust) {
            // Already in it — just extend the safety-net timeout instead of re-installing the same spec.
            armNoTrustTimeout()
            return
        }
        isNoTrust = true
        installRawSpec(NO_TRUST_SPEC)
        armNoTrustTimeout()
    }

    private fun exitNoTrustMode() {
        if (!isNoTrust) return
        // The flag must be cleared before installSpec below runs. Otherwise installSpec would see
        // isNoTrust still true and reinstall NO_TRUST_SPEC.
        isNoTrust = false
        // When this runs from inside the timeout job itself, the cancel hits the current
        // coroutine. The remaining steps still run because none of them suspends.
        noTrustTimeoutJob?.cancel()
        noTrustTimeoutJob = null
        installSpec(currentStateSpec())
    }

    private fun armNoTrustTimeout() {
        noTrustTimeoutJob?.cancel()
        noTrustTimeoutJob = serviceScope.launch {
            delay(600_000L)
            // No "trust restored" signal arrived in time — fall back to the normal cadence.
            Log.w(TAG, "NO_TRUST safety-net timeout reached with no trust-restored signal - reverting to normal cadence")
            exitNoTrustMode()
        }
    }

    // ── Location upload ────────────────────────────────────────────────────────

    private fun postLocation(location: Location) {
        // Skip a fix Android has already handed us before (see [lastPostedFixNanos]) — not a
        // dedup across two *different* fixes, since elapsedRealtimeNanos is stamped per fix.
        val fixNanos = location.elapsedRealtimeNanos
        // A zero timestamp is never treated as a repeat, so fixes without elapsedRealtimeNanos are
        // always posted.
        if (fixNanos != 0L && fixNanos == lastPostedFixNanos) return
        lastPostedFixNanos = fixNanos

        // The timestamp comes from the fix's wall-clock time, not from when it is posted. A new
        // SimpleDateFormat is built per call, so no formatter instance is shared.
        val isoTime = formatIsoTimestamp(location.time)
        serviceScope.launch {
            try {
                // Failures are not retried, and lastPostedFixNanos has already been set, so a fix
                // whose upload failed is not sent again.
                api.updateMyLocation(
                    UpdateLocationRequest(
                        location.latitude,
                        location.longitude,
                        if (location.hasAccuracy()) location.accuracy else null,
                        if (location.hasSpeed()) location.speed else null,
                        if (location.hasBearing()) location.bearing else null,
                        isoTime,
                        // Radio snapshot captured alongside the fix.
                        RadioSnapshotProvider.capture(this@LocationForegroundService),
                    ),
                )
            } catch (_: Exception) {
                // Best-effort fire-and-forget — offline / transient errors shouldn't crash the service.
            }
        }
    }

    private fun formatIsoTimestamp(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // The zone is forced to UTC so the literal 'Z' in the pattern is accurate, with
            // millisecond precision.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(epochMs))

    // ── Notification ──────────────────────────────────────────────────────────

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(com.dravelix.app.R.mipmap.ic_launcher)
            .setContentTitle("Connector is sharing your location")
            .setContentText("Live location is on for contacts you've allowed")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so it is created only once.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val chan = NotificationChannel(
            CHANNEL_ID,
            "Location sharing",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shows while your live location is being shared"
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(chan)
    }
}
