/*
 * Wraps the single message text sent to a circle, with no other fields.
 */
package com.dravelix.app.network

data class SendCircleMessageRequest(val messageText: String)
