/*
 * Immutable value holding a chat type with optional peer and circle ids, both null by default,
 * compared by value.
 */
package com.dravelix.app.ui.sharedlist

data class SharedListChatContext(
    val chatType: String,
    val peerId: String? = null,
    val circleId: String? = null
)
