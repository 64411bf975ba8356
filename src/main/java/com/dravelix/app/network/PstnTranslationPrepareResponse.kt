/*
 * Holds the pstnCallId and clientState strings that a prepare call returns.
 */
package com.dravelix.app.network

data class PstnTranslationPrepareResponse(
    val pstnCallId: String,
    val clientState: String,
)
