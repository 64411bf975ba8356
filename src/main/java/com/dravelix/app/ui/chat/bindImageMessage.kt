package com.dravelix.app.ui.chat

import com.dravelix.app.ui.common.ChatImageCache

/** Loads the image through `ChatImageCache` and shows it only if the holder still displays the same URL. */
internal suspend fun ChatFragment.bindImageMessage(
    url: String,
    holder: ChatFragment.ImageMessageViewHolder
) {
    // 480 is passed to ChatImageCache.load as the size to load the image at.
    val bitmap = ChatImageCache.load(requireContext(), url, 480)
    // The holder may be recycled for another URL during the load; skip stale bitmaps.
    if (isAdded && holder.imageView.tag == url && bitmap != null) {
        holder.imageView.setImageBitmap(bitmap)
    }
}
