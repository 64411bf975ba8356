/*
 * Pairs a receiver id with the text to send; both required.
 */
package com.dravelix.app.network

data class SendMessageRequest(
    val receiverId: String,
    val text: String
)
