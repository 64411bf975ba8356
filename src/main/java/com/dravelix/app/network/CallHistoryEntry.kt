/*
 * Immutable record of one call between a caller and a callee, in which only the four identifiers
 * are required.
 */
package com.dravelix.app.network

/**
 * Timestamps stay as unparsed strings, unset durations default to zero, and the other optional
 * fields default to null.
 */
data class CallHistoryEntry(
    val id: String,
    val callId: String,
    val callerId: String,
    val calleeId: String,
    val callerName: String? = null,
    val callerEmail: String? = null,
    val calleeName: String? = null,
    val calleeEmail: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val durationSeconds: Int = 0,
    val translationDurationSeconds: Int = 0,
    val wasDelivered: Boolean = false,
    val connectionProtocol: String? = null,
    val finalStatus: String? = null,
)
