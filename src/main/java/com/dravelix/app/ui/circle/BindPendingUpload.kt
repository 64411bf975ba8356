/*
 * Decodes a pending upload's image on the IO dispatcher and sets it on the holder only if the
 * fragment is still added.
 */
package com.dravelix.app.ui.circle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CircleChatFragment.bindPendingUpload(
    holder: CircleChatFragment.PendingUploadHolder,
    pending: CircleChatFragment.PendingUpload
) {
    // At density 2.0, max is 200 px and min is 140 px.
    val max = (100 * resources.displayMetrics.density).toInt()
    val min = (70 * resources.displayMetrics.density).toInt()
    val bitmap = withContext(Dispatchers.IO) {
        decodeSampledBitmap(pending.uri, max, min)
    }
    // The holder may have been recycled for another upload while decoding
    if (!isAdded || holder.imageView.tag != pending.uri) return
    if (bitmap != null) holder.imageView.setImageBitmap(bitmap)
}
