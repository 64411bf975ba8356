/*
 * Loads a flag image through the shared cache and shows it clipped to a circle on the given view.
 */
package com.dravelix.app.ui.call

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.dravelix.app.ui.common.ImageCache

suspend fun CallScreenFragment.drawCircularFlag(imageView: ImageView, absoluteUrl: String) {
    try {
        // A result that is not a Bitmap ends the call quietly.
        val bitmap = ImageCache.load(imageView.context, absoluteUrl) as? Bitmap ?: return
        // The fragment may have been detached or its view destroyed during the load, so drawing is
        // skipped.
        if (!isAdded || _binding == null) return
        RoundedBitmapDrawableFactory.create(resources, bitmap).apply {
            isCircular = true
            imageView.setImageDrawable(this)
        }
    } catch (_: Exception) {
        // A flag that cannot be loaded is silently skipped.
    }
}
