/*
 * Wraps the messages list of SmsMessage records in a single field.
 */
package com.dravelix.app.network

data class SmsConversationResponse(
    val messages: List<SmsMessage>,
)
