package com.dravelix.app.network

import com.google.gson.annotations.SerializedName

/**
 * Only createdAt and peerNumber use snake_case JSON names; other names match directly.
 */
data class SmsMessage(
    val id: String?,
    val direction: String,
    val text: String,
    val status: String?,
    @SerializedName("created_at")
    val createdAt: String?,
    // Optional; null when the field is absent.
    @SerializedName("peer_number")
    val peerNumber: String? = null,
)
