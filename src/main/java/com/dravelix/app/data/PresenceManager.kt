/*
 * Keeps a single process-wide presence session alive between start and stop, backed by the control
 * stream of ConnectionTransportManager. start installs one control listener, which handles a few
 * event names itself and then passes every event on to the registered Listener set. It also starts
 * two loops on the main-thread scope: one polls control reachability and the other sends server
 * heartbeats. lastKnownReachable is shared by the polling loop and addListener, so a new listener
 * receives the most recent connectivity value. stop removes the listener, cancels both loops and
 * resets the cached presence and reachability.
 */
package com.dravelix.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.UserProfile
import com.dravelix.app.transport.ConnectionTransportManager
import com.dravelix.app.transport.RouteState
import com.google.gson.Gson
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * App-wide presence manager. Listens to control events from the
 * [ConnectionTransportManager], forwards them to registered listeners,
 * acknowledges message delivery, keeps the latest presence per user,
 * watches control-connection reachability and sends a periodic server
 * heartbeat.
 *
 * If auth token is missing, this manager remains inactive.
 */
object PresenceManager {
    fun interface Listener {
        fun onEvent(eventName: String, data: String)
    }

    private val gson = Gson()
    /**
     * SupervisorJob keeps a failing delivery-ack or loop coroutine from cancelling its siblings,
     * and Dispatchers.Main means the watch loop calls listeners on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A synchronized set still needs an explicit lock to be iterated, which is why both dispatch
     * paths copy it inside synchronized(listeners).
     */
    internal val listeners: MutableSet<Listener> = Collections.synchronizedSet(mutableSetOf())
    /**
     * Plain map keyed by profile id; a later presence-updated event for the same id replaces the
     * earlier profile.
     */
    private val latestPresenceByUserId = mutableMapOf<String, UserProfile>()
    private var streamListener: ConnectionTransportManager.ControlEventListener? = null
    private var heartbeatJob: Job? = null
    private var serverHeartbeatJob: Job? = null
    private var appContext: Context? = null

    // Last reachability emitted by the watch loop. null = not emitted yet.
    internal var lastKnownReachable: Boolean? = null
        private set

    // Throttle for the "connectivity" event: a change is only emitted if the
    // previous emission is at least this long ago (or none happened yet).
    private var lastEmittedConnectivityAtMs: Long = 0L
    private const val CONNECTIVITY_EMIT_THROTTLE_MS: Long = 15_000L

    /**
     * appContext and the location service are set up on every call, even when the method returns
     * early; the streamListener guard makes a repeated start skip the rest, and a blank or missing
     * token leaves the manager without a listener or loops.
     */
    fun start(context: Context, sessionManager: SessionManager) {
        appContext = context.applicationContext
        startLocationServiceIfPermitted()
        if (streamListener != null) {
            return
        }
        val token = sessionManager.authToken
        if (token.isNullOrBlank()) {
            return
        }

        streamListener = object : ConnectionTransportManager.ControlEventListener {
            override fun onEvent(eventName: String, data: String) {
                if (eventName == "location-refresh-requested") {
                    appContext?.let { LocationForegroundService.requestImmediateUpdate(it) }
                }
                if (eventName == "new-message") {
                    // Malformed JSON gives null here, so it falls through to the warning branch
                    // instead of throwing out of the listener.
                    val msg = runCatching { gson.fromJson(data, ChatMessage::class.java) }.getOrNull()
                    val senderId = msg?.senderId
                    Log.d("PresenceManager", "[delivery-ack] new-message received, senderId=$senderId, raw=$data")
                    if (!senderId.isNullOrBlank()) {
                        // Fire-and-forget: mark this sender's messages as delivered (✓✓)
                        scope.launch {
                            // runCatching covers both client creation and the request, so a
                            // network exception becomes a FAILED log summary rather than an
                            // uncaught coroutine failure.
                            val r = runCatching {
                                RetrofitClient.create()
                                    .markMessagesDelivered(senderId)
                            }
                            val summary = r.fold(
                                onSuccess = { "HTTP ${it.code()} successful=${it.isSuccessful}" },
                                onFailure = { "FAILED: ${it.message}" }
                            )
                            Log.d("PresenceManager", "[delivery-ack] markMessagesDelivered($senderId) -> $summary")
                        }
                    } else {
                        Log.w("PresenceManager", "[delivery-ack] could not parse senderId from new-message payload")
                    }
                }
                if (eventName == "location-trust-status") {
                    val status = runCatching {
                        gson.fromJson(data, LocationTrustStatusPayload::class.java).status
                    }.getOrNull()
                    // A payload without a status field parses to null and is ignored; "NO_TRUST"
                    // maps to true and any other string maps to false.
                    if (status != null) {
                        appContext?.let { LocationForegroundService.notifyTrustStatus(it, status == "NO_TRUST") }
                    }
                }
                if (eventName == "presence-updated") {
                    val profile = runCatching { gson.fromJson(data, UserProfile::class.java) }.getOrNull()
                    if (profile != null) {
                        latestPresenceByUserId[profile.id] = profile
                    }
                }
                // The copy lets listeners add or remove themselves during dispatch, and every
                // event, including those handled above, reaches them.
                val listenersSnapshot = synchronized(listeners) { listeners.toList() }
                listenersSnapshot.forEach { it.onEvent(eventName, data) }
            }
        }
        ConnectionTransportManager.addControlListener(streamListener!!)

        // 3-second reachability watch on the control connection — emits a
        // "connectivity" event on state change. Only CONNECTED counts as
        // reachable.
        heartbeatJob = scope.launch {
            while (isActive) {
                val reachable = ConnectionTransportManager.controlState() == RouteState.CONNECTED
                val now = System.currentTimeMillis()
                // Example: online is emitted at t=0s and offline is first seen at t=6s; 6s is
                // under 15s, so nothing is sent and lastKnownReachable stays true. With 3s
                // polling, the next emission happens at the first poll at or after 15s if the
                // state is still offline, and if it returns to online first, nothing is ever
                // emitted.
                val throttleElapsed = lastKnownReachable == null ||
                    now - lastEmittedConnectivityAtMs >= CONNECTIVITY_EMIT_THROTTLE_MS
                if (reachable != lastKnownReachable && throttleElapsed) {
                    lastKnownReachable = reachable
                    lastEmittedConnectivityAtMs = now
                    val listenersSnapshot = synchronized(listeners) { listeners.toList() }
                    listenersSnapshot.forEach { it.onEvent("connectivity", if (reachable) "online" else "offline") }
                }
                delay(3_000L)
            }
        }

        // 1-minute server heartbeat; failures are ignored.
        serverHeartbeatJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first heartbeat goes out about a minute after
                // start, not right away.
                delay(60_000L)
                runCatching {
                    RetrofitClient.create().heartbeat()
                }
            }
        }
    }

    /**
     * Either fine or coarse location permission is enough to start the foreground service.
     */
    private fun startLocationServiceIfPermitted() {
        val context = appContext ?: return
        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            return
        }
        LocationForegroundService.start(context)
    }

    /**
     * The registered Listener set and appContext survive stop, so listeners remain attached across
     * a later start. Clearing lastKnownReachable makes the next watch loop emit at once, whatever
     * the stale throttle timestamp holds.
     */
    fun stop() {
        streamListener?.let { ConnectionTransportManager.removeControlListener(it) }
        streamListener = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        serverHeartbeatJob?.cancel()
        serverHeartbeatJob = null
        latestPresenceByUserId.clear()
        lastKnownReachable = null
        appContext?.let { LocationForegroundService.stop(it) }
    }

    /**
     * Replay only happens after the watch loop has emitted at least once since start; it does not
     * touch the throttle timestamp.
     */
    fun addListener(listener: Listener) {
        listeners += listener
        // Dispatch current reachability to the new listener so it can show
        // the correct initial state without waiting for the next change.
        lastKnownReachable?.let { reachable ->
            listener.onEvent("connectivity", if (reachable) "online" else "offline")
        }
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    /**
     * Returns null for any user with no presence-updated event since the last start or stop.
     */
    fun lastKnownPresence(userId: String): UserProfile? {
        return latestPresenceByUserId[userId]
    }
}
