/*
 * Holds one phone-network call session record: owning user, dialed number, status and provider,
 * optional display name, timestamps and failure reason. The duration defaults to zero seconds.
 */
package com.dravelix.app.network

data class PstnCallSession(
    val id: String,
    val userId: String,
    val phoneNumber: String,
    val displayName: String? = null,
    val status: String,
    val provider: String = "telnyx",
    val providerCallId: String? = null,
    val failureReason: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val connectedAt: String? = null,
    val endedAt: String? = null,
    val durationSeconds: Int = 0
)
