package com.dravelix.app.transport

/**
 * Kinds of traffic a transport may carry.
 */
enum class TransportCapability {
    API,
    SIGNALING,
    MEDIA,
    RELAY,
    PROTECTED_ROUTE,
}
