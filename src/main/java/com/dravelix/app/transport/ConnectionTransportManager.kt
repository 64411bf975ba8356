/*
 * Process-wide facade that wires session settings, a config repository and the control and media
 * coordinators together. start() seeds the token and the force-Tor flag, then the repository
 * pushes each policy table into applyPolicy. applyPolicy passes the table to the control
 * coordinator, the media coordinator and the Tor bridge lines, and pending admin action strings go
 * to dispatchPendingAction. The control coordinator reads the token and the protected-route flag
 * live through lambdas. Most of the remaining methods delegate to one of the two coordinators.
 */
package com.dravelix.app.transport

import android.content.Context
import com.dravelix.app.data.SessionManager
import com.dravelix.app.domain.tor.TorController
import com.dravelix.app.transport.config.TransportConfigRepository
import java.util.Collections

object ConnectionTransportManager {
    /**
     * Stops start() from running twice; stop() clears it, so a later start() builds a fresh
     * repository and restarts the coordinator.
     */
    private var started = false
    @Volatile private var currentToken: String? = null
    private var configRepository: TransportConfigRepository? = null
    @Volatile private var protectedRouteAllowed = false
    @Volatile private var torBootstrapTimeoutMs =
        TransportFailoverParams().torBootstrapTimeoutMs

    /**
     * Reads the token and flag through lambdas, so each route build sees the current values;
     * committed base URLs reach the repository, and before start() that call does nothing because
     * the repository is still null.
     */
    private val controlCoordinator = ControlRouteCoordinator(
        tokenProvider = { currentToken },
        protectedRouteAllowed = { protectedRouteAllowed },
        onRouteCommitted = { configRepository?.noteRouteCommitted(it) }
    )
    /**
     * When true, applyPolicy forces MANUAL media mode on TIER4_TOR, whatever the table says.
     */
    @Volatile private var localForceTorMedia: Boolean = false
    /**
     * Kept so setForceTorMedia can re-apply the policy; while it is null, a toggle takes effect
     * only when the next policy arrives.
     */
    @Volatile private var lastPolicyTable: RoutePolicyTable? = null

    // Notify listeners when the control route state changes.
    // Several consumers can register; removal prevents leaks.
    private val controlStateListeners = Collections.synchronizedSet(
        mutableSetOf<(Boolean) -> Unit>()
    )
    fun addControlStateListener(listener: (Boolean) -> Unit) {
        controlStateListeners.add(listener)
    }
    fun removeControlStateListener(listener: (Boolean) -> Unit) {
        controlStateListeners.remove(listener)
    }
    internal fun notifyControlStateListeners(connected: Boolean) {
        // Copies the set under its lock, then calls the listeners outside it, so a listener can
        // add or remove itself during the callback.
        val snapshot = synchronized(controlStateListeners) { controlStateListeners.toList() }
        snapshot.forEach { it(connected) }
    }

    fun start(context: Context, sessionManager: SessionManager) {
        if (started) return
        started = true
        // Set before controlCoordinator.start(), because the initial connect reads the token
        // through tokenProvider.
        currentToken = sessionManager.authToken
        localForceTorMedia = sessionManager.forceTorCalls
        NetworkAvailability.initialize(context)
        // Created before the coordinator starts and given the application context rather than the
        // caller's context; its callbacks feed applyPolicy and dispatchPendingAction.
        configRepository = TransportConfigRepository(
            context = context.applicationContext,
            sessionManager = sessionManager,
            onPolicyUpdated = ::applyPolicy,
            onPendingAction = ::dispatchPendingAction
        ).also { it.start() }
        controlCoordinator.start()
    }

    private fun applyPolicy(table: RoutePolicyTable) {
        lastPolicyTable = table
        controlCoordinator.updatePolicy(table)
        // Example: the table says AUTO with no forced tier, but localForceTorMedia is true, so the
        // media coordinator receives MANUAL and TIER4_TOR, while torEnabled still comes from the
        // table.
        val effectiveMode = if (localForceTorMedia) ConnectionMode.MANUAL else table.mediaMode
        val effectiveForced =
            if (localForceTorMedia) MediaTierId.TIER4_TOR else table.mediaForcedTier
        MediaRouteCoordinator.updatePolicy(
            table.failoverParams,
            effectiveMode,
            effectiveForced,
            table.torEnabled
        )
        // Both follow every policy update, not just the first one after start().
        protectedRouteAllowed = table.protectedRouteAllowed
        torBootstrapTimeoutMs = table.failoverParams.torBootstrapTimeoutMs
        TorController.updateBridgeLines(table.torBridgeLines)
    }

    /** The local force-Tor setting overrides the policy's media mode; the last
     *  policy is re-applied so the change takes effect immediately. */
    fun setForceTorMedia(enabled: Boolean) {
        localForceTorMedia = enabled
        lastPolicyTable?.let(::applyPolicy)
    }

    fun isForceTorMediaEnabled(): Boolean = localForceTorMedia

    fun currentForcedNonIceTier(): MediaTierId? = MediaRouteCoordinator.currentForcedNonIceTier()

    fun stop() {
        started = false
        controlCoordinator.stop()
        configRepository?.stop()
        // Also unbinds media, so an active call loses its controller on stop.
        MediaRouteCoordinator.unbindActiveCall()
    }

    fun addControlListener(listener: ControlEventListener) = controlCoordinator.addListener(listener)
    fun removeControlListener(listener: ControlEventListener) = controlCoordinator.removeListener(listener)
    fun controlState() = controlCoordinator.state
    fun currentControlRouteId() = controlCoordinator.currentRouteId()

    fun mediaState() = MediaRouteCoordinator.state
    fun bindActiveCall(
        callId: String,
        controller: MediaRouteCoordinator.CallMediaController,
        forceHttpPolling: Boolean = false,
        isOfferer: Boolean = true
    ) {
        MediaRouteCoordinator.bindActiveCall(callId, controller, forceHttpPolling, isOfferer)
    }
    fun unbindActiveCall() = MediaRouteCoordinator.unbindActiveCall()
    suspend fun forceMediaTier(tier: MediaTierId, asOfferer: Boolean): Boolean {
        return MediaRouteCoordinator.forceTier(tier, asOfferer)
    }
    fun isMediaTierAvailable(tier: MediaTierId) = MediaRouteCoordinator.isTierAvailable(tier)
    fun onMediaConnectionStateChanged(callId: String, connected: Boolean) =
        MediaRouteCoordinator.onConnectionStateChanged(callId, connected)
    /**
     * The next applyPolicy overwrites this value with table.protectedRouteAllowed.
     */
    fun setProtectedRouteAllowed(allowed: Boolean) { protectedRouteAllowed = allowed }
    /** Tor bootstrap timeout from the current policy (defaults until one arrives). */
    fun torBootstrapTimeoutMs(): Long = torBootstrapTimeoutMs

    /**
     * Unknown actions are ignored; reconnect-sse and trigger-control-recovery both run the same
     * immediate control recovery check.
     */
    fun dispatchPendingAction(action: String) {
        when (action) {
            "reconnect-sse" -> controlCoordinator.forceRecoveryCheck("admin action: $action")
            "trigger-control-recovery" -> controlCoordinator.forceRecoveryCheck("admin action: $action")
            "trigger-media-recovery" -> MediaRouteCoordinator.forceRecoveryCheck("admin action: $action")
            "reset-statistics" -> controlCoordinator.resetStatistics()
            "clear-cooldown" -> controlCoordinator.clearCooldowns()
        }
    }

    /**
     * Receives raw SSE event names and data; a newly added listener is immediately given the last
     * event seen.
     */
    fun interface ControlEventListener {
        fun onEvent(eventName: String, data: String)
    }
}
