/*
 * Handles a connection-state change for a call by running handleDisconnect, then clearing
 * recoveryJob.
 */
package com.dravelix.app.transport

import com.dravelix.app.transport.MediaRouteCoordinator.handleDisconnect
import com.dravelix.app.transport.MediaRouteCoordinator.recoveryJob

suspend fun onConnectionStateChanged(callId: String) {
    handleDisconnect(callId)
    recoveryJob = null
}
