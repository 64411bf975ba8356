/*
 * Reloads the chat messages only while the fragment is still added.
 */
package com.dravelix.app.ui.chat

internal fun ChatFragment.reloadMessagesIfAdded() {
    if (isAdded) loadMessages()
}
