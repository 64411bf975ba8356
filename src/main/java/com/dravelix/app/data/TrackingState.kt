package com.dravelix.app.data

/**
 * Private to this file, so no other file can name these states.
 */
private enum class TrackingState { STATIONARY, MOVING, POSSIBLY_STOPPED }
