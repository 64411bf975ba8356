/*
 * Lists four connection states: disconnected, connecting, connected and failed.
 */
package com.dravelix.app.transport

enum class AdapterState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    FAILED
}
