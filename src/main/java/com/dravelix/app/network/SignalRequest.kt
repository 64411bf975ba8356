/*
 * Pairs a required type with an optional payload and receiver id.
 */
package com.dravelix.app.network

data class SignalRequest(
    val type: String,
    val payload: SignalPayload?,
    val receiverId: String?,
)
