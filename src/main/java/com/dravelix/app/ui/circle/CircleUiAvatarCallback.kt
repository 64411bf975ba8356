/*
 * Passes each URL it is called with, together with the stored placeholder and image views, to
 * CircleUi.showAvatar.
 */
package com.dravelix.app.ui.circle

import android.widget.ImageView
import android.widget.TextView

internal class CircleUiAvatarCallback(private val avatarPlaceholder: TextView, private val avatarImage: ImageView, private val ui: CircleUi) : (String) -> Unit {
    override fun invoke(url: String) {
        CircleUi.showAvatar(avatarPlaceholder, avatarImage, ui, url)
    }
}
