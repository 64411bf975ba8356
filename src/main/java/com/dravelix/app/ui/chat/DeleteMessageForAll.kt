/*
 * Asks the API to delete one message with the "all" scope.
 */
package com.dravelix.app.ui.chat

import com.dravelix.app.network.ChatMessage

internal suspend fun ChatFragment.deleteMessageForAll(message: ChatMessage) =
    api.deleteMessage(message.id, "all")
