/*
 * Holds the destination and message text for one SMS send.
 */
package com.dravelix.app.network

data class SmsSendRequest(
    val to: String,
    val text: String
)
