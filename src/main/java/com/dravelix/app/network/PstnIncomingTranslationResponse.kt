/*
 * Carries exactly one value: the id of the phone-network call.
 */
package com.dravelix.app.network

data class PstnIncomingTranslationResponse(
    val pstnCallId: String
)
