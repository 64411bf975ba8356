package com.dravelix.app.ui.circle

import com.dravelix.app.ui.common.ChatImageCache

internal suspend fun CircleChatFragment.bindImageMessage(
    url: String,
    holder: CircleChatFragment.ImageMessageHolder
) {
    val bitmap = ChatImageCache.load(requireContext(), url, 480)
    // The holder may have been recycled for another message while loading
    if (!isAdded || holder.imageView.tag != url) return
    // A null bitmap leaves whatever the view already shows; nothing is cleared.
    if (bitmap != null) holder.imageView.setImageBitmap(bitmap)
}
