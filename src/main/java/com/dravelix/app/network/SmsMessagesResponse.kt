/*
 * Wraps a list of SmsMessage records, the same shape as SmsConversationResponse.
 */
package com.dravelix.app.network

data class SmsMessagesResponse(
    val messages: List<SmsMessage>,
)
