/*
 * Sends replacement text for a message to the API and returns the raw Retrofit response for
 * callers to check.
 */
package com.dravelix.app.ui.chat

import com.dravelix.app.network.ChatMessage
import com.dravelix.app.network.EditMessageRequest

import retrofit2.Response

internal suspend fun ChatFragment.editChatMessage(
    message: ChatMessage,
    text: String
): Response<*> {
    return api.editMessage(
        message.id,
        EditMessageRequest(text)
    )
}
