/*
 * Pairs the sent SmsMessage with a provider message id, either possibly null.
 */
package com.dravelix.app.network

data class SmsSendResponse(
    val message: SmsMessage?,
    val telnyxMessageId: String?
)
