package com.dravelix.app.transport

/**
 * Common contract for every transport. [capabilities] tells what a transport
 * may carry.
 *
 * State changes are reported through a listener installed after construction.
 */
interface TransportAdapter {
    val id: String

    fun capabilities(): Set<TransportCapability>

    /** Whether this transport can be used. */
    fun isAvailable(): Boolean

    suspend fun connect(): Boolean

    fun disconnect()

    val state: AdapterState

    val lastError: String?

    val metrics: TransportMetrics

    /**
     * Install the listener that is told whenever the adapter's state changes.
     */
    fun setStateChangeListener(listener: (AdapterState) -> Unit)
}
