/*
 * Movement states: stationary, moving, or possibly stopped.
 */
package com.dravelix.app.data

internal enum class TrackingState { STATIONARY, MOVING, POSSIBLY_STOPPED }
