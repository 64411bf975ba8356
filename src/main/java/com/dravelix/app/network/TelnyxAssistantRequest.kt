/*
 * Country code, number type and conversation turns, plus an optional message and page context.
 */
package com.dravelix.app.network

data class TelnyxAssistantRequest(
    val countryCode: String,
    val phoneNumberType: String,
    val conversation: List<TelnyxAssistantTurn>,
    val message: String? = null,
    val pageContext: String? = null,
)
