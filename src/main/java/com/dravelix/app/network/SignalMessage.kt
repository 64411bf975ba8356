/*
 * One message tied to callId, from senderId to receiverId, with payload and createdAt defaulting
 * to null.
 */
package com.dravelix.app.network

data class SignalMessage(
    val id: String,
    val callId: String,
    val senderId: String,
    val receiverId: String,
    val type: String,
    val payload: SignalPayload? = null,
    val createdAt: String? = null
)
