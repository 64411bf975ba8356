/*
 * Holds one call between caller and callee, with its status string and optional, nullable
 * lifecycle timestamps.
 */
package com.dravelix.app.domain

data class CallSession(
    val id: String,
    val callerId: String,
    val calleeId: String,
    val status: String,
    val createdAt: String? = null,
    val acceptedAt: String? = null,
    val endedAt: String? = null,
    val updatedAt: String? = null
)
