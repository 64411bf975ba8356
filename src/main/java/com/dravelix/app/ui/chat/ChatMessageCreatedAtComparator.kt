/*
 * Orders chat messages ascending by createdAt, using that value's natural ordering.
 */
package com.dravelix.app.ui.chat

import com.dravelix.app.network.ChatMessage

internal class ChatMessageCreatedAtComparator : Comparator<ChatMessage> {
    /**
     * Equal createdAt values return zero.
     */
    override fun compare(first: ChatMessage, second: ChatMessage): Int = compareValues(first.createdAt, second.createdAt)
}
