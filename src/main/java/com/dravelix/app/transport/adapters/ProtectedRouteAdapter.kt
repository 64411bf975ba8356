package com.dravelix.app.transport.adapters

import com.dravelix.app.transport.AdapterState
import com.dravelix.app.transport.RoutePolicy
import com.dravelix.app.transport.TransportAdapter
import com.dravelix.app.transport.TransportCapability
import com.dravelix.app.transport.TransportMetrics

/**
 * Route 4 - protected/overlay transport. **Placeholder only.** Nothing here
 * attempts network, crypto, or relay logic.
 *
 * Availability depends on the policy being enabled and on
 * `protectedRouteAllowed`. Even then, `connect()` always fails.
 */
class ProtectedRouteAdapter(
    private val policy: RoutePolicy,
    private val protectedRouteAllowed: () -> Boolean,
) : TransportAdapter {

    override val id: String = policy.routeId

    @Volatile
    override var state: AdapterState = AdapterState.DISCONNECTED
        private set

    /**
     * A fresh empty value on each read; failures are never counted here.
     */
    override val metrics: TransportMetrics
        get() = TransportMetrics()

    /**
     * Constant, so lastError is non-null even before any connect() and after disconnect().
     */
    override val lastError: String = "Route 4 (protected/overlay transport) is not implemented yet - architectural stub only"

    private var stateListener: ((AdapterState) -> Unit)? = null

    override fun capabilities(): Set<TransportCapability> = policy.capabilities

    /**
     * Fails even when isAvailable() is true; the listener still hears FAILED.
     */
    override suspend fun connect(): Boolean {
        // Intentionally unimplemented - always fails.
        state = AdapterState.FAILED
        stateListener?.invoke(state)
        return false
    }

    override fun disconnect() {
        state = AdapterState.DISCONNECTED
        stateListener?.invoke(state)
    }

    /**
     * protectedRouteAllowed is evaluated on each call, so availability can change without
     * rebuilding the adapter.
     */
    override fun isAvailable(): Boolean = policy.enabled && protectedRouteAllowed()

    override fun setStateChangeListener(listener: (AdapterState) -> Unit) {
        stateListener = listener
    }
}
