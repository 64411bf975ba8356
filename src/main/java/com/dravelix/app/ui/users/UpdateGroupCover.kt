package com.dravelix.app.ui.users

import android.widget.ImageView

import com.dravelix.app.R
import com.dravelix.app.ui.common.ImageCache

/**
 * Cross-fades two stacked cover views: loads the new cover at 1200, fades it in and the old one
 * out, then swaps front and back.
 */
internal suspend fun UsersFragment.updateGroupCover(
    coverUrl: String?,
    targetCover: ImageView,
    previousCover: ImageView
) {
    val bitmap = coverUrl?.let {
        ImageCache.load(requireContext(), it, false, 1200)
    }
    // The load suspends, so the fragment may have been detached meanwhile; the views are then left
    // alone.
    if (!isAdded || _binding == null) return
    if (bitmap != null) {
        targetCover.setImageBitmap(bitmap)
    } else {
        targetCover.setImageResource(R.drawable.cover_default_all)
    }
    targetCover.alpha = 0f
    targetCover.animate().alpha(1f).setDuration(875).start()
    // Front and back swap only once the fade-out ends.
    previousCover.animate().alpha(0f).setDuration(875).withEndAction {
        frontCoverView = targetCover
        backCoverView = previousCover
    }.start()
}
