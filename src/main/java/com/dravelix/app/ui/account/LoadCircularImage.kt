/*
 * Loads a bitmap through ImageCache and shows it cropped to a circle in the given ImageView, doing
 * nothing on any failure.
 */
package com.dravelix.app.ui.account

import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.dravelix.app.ui.common.ImageCache

internal suspend fun loadCircularImage(imageView: ImageView, absoluteUrl: String, fragment: AccountSettingsFragment) {
    // A load that throws counts as a null bitmap, so the function returns and the view stays
    // unchanged.
    val bitmap = try { ImageCache.load(imageView.context, absoluteUrl) } catch (e: Exception) { null } ?: return
    try {
        // This check runs after the suspending load because the fragment may have detached, and
        // its resources are unavailable then.
        if (!fragment.isAdded) return
        val rounded = RoundedBitmapDrawableFactory.create(fragment.resources, bitmap).apply { isCircular = true }
        imageView.setImageDrawable(rounded)
    } catch (e: Exception) {}
}
