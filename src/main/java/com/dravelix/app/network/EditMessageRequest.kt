/*
 * Carries the replacement text for editing a message.
 */
package com.dravelix.app.network

data class EditMessageRequest(
    val messageText: String
)
