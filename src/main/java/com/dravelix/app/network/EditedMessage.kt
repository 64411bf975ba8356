/*
 * Carries a message id with optional replacement text and edit time.
 */
package com.dravelix.app.network

data class EditedMessage(
    val id: String,
    val messageText: String? = null,
    val editedAt: String? = null
)
