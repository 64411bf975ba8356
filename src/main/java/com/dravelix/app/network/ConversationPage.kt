/*
 * Holds one page of chat messages and whether more pages remain.
 */
package com.dravelix.app.network

data class ConversationPage(
    val items: List<ChatMessage> = emptyList(),
    val hasMore: Boolean = false
)
