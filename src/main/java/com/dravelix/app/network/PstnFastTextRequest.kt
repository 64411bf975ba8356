/*
 * Pairs a call id with optional text, which defaults to null when omitted.
 */
package com.dravelix.app.network

data class PstnFastTextRequest(
    val pstnCallId: String,
    val text: String? = null
)
