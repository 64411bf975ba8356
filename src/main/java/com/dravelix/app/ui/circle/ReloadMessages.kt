/*
 * Suspending alias that reloads the chat messages through loadMessages.
 */
package com.dravelix.app.ui.circle

internal suspend fun CircleChatFragment.reloadMessages() = loadMessages()
