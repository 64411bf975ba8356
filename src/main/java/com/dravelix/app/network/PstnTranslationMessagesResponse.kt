/*
 * Wraps the list of translation messages returned in one response.
 */
package com.dravelix.app.network

data class PstnTranslationMessagesResponse(
    val messages: List<PstnTranslationMessage>,
)
