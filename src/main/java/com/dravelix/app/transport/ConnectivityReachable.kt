/*
 * Reachability is just the controller's pingServer result, passed through unchanged.
 */
package com.dravelix.app.transport

import com.dravelix.app.transport.MediaRouteCoordinator.CallMediaController

internal suspend fun connectivityReachable(ctrl: CallMediaController): Boolean = ctrl.pingServer()
