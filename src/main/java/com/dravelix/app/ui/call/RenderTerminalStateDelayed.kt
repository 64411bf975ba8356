package com.dravelix.app.ui.call

import com.dravelix.app.ui.MainActivity
import kotlinx.coroutines.delay

/**
 * After a short delay (longer when [isBusy]), navigate back: the chat with the peer for an
 * outgoing call, otherwise the Users screen.
 */
internal suspend fun CallScreenFragment.renderTerminalStateDelayed(isBusy: Boolean) {
    delay(if (isBusy) 2500L else 1_200L)
    // The fragment may have been detached during the delay, and requireActivity would then throw.
    if (!isAdded) return
    val activity = requireActivity() as MainActivity
    val peer = peerId
    val name = peerName
    // Incoming calls, or a missing peer id or name, fall back to Users.
    if (isIncoming || peer == null || name == null) activity.showUsersScreen()
    else activity.showChatScreen(peer, name)
    dismiss()
}
