/*
 * Request body whose only field, toNumber, defaults to null when omitted.
 */
package com.dravelix.app.network

data class PstnTranslationPrepareRequest(
    val toNumber: String? = null,
)
