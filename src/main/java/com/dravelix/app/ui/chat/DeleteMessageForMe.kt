/*
 * Asks the API to delete one message with the "me" scope.
 */
package com.dravelix.app.ui.chat

import com.dravelix.app.network.ChatMessage

internal suspend fun ChatFragment.deleteMessageForMe(message: ChatMessage) =
    api.deleteMessage(message.id, "me")
