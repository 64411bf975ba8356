/*
 * Wraps the list of translation messages returned in one response body.
 */
package com.dravelix.app.network

data class InternalTranslationMessagesResponse(
    val messages: List<InternalTranslationMessage>
)
