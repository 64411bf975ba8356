package com.dravelix.app.ui.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes the pending image URI off the main thread and shows it if the holder still displays that URI. */
internal suspend fun ChatFragment.bindPendingUpload(
    holder: ChatFragment.PendingUploadViewHolder,
    item: ChatFragment.ChatListItem.PendingUpload
) {
    // A 100x70 dp target; at density 2.0 this is 200x140 px.
    val targetWidthPx = (100 * resources.displayMetrics.density).toInt()
    val targetHeightPx = (70 * resources.displayMetrics.density).toInt()
    val bitmap = withContext(Dispatchers.IO) {
        decodeSampledBitmap(item.uri, targetWidthPx, targetHeightPx)
    }
    // Skip if the fragment detached or the holder now shows another URI.
    if (isAdded && holder.imageView.tag == item.uri && bitmap != null) {
        holder.imageView.setImageBitmap(bitmap)
    }
}
