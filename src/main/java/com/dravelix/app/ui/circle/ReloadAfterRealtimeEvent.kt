/*
 * Refreshes messages, then members, skipping both once the fragment is no longer added.
 */
package com.dravelix.app.ui.circle

suspend fun CircleChatFragment.reloadAfterRealtimeEvent() {
  if (!isAdded) return
  loadMessages()
  loadMembers()
}
