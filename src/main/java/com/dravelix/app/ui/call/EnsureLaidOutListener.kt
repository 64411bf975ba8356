/*
 * Runs the Tor video aspect transform once the TextureView has a nonzero size, then unregisters
 * itself so it fires only once.
 */
package com.dravelix.app.ui.call

import android.view.TextureView
import android.view.ViewTreeObserver

internal class EnsureLaidOutListener(
        private val textureView: TextureView,
        private val fragment: VideoCallScreenFragment,
        private val needsRotation: Boolean
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout passes with zero width or height are skipped, and the listener stays
            // registered for a later pass.
            if (textureView.width <= 0 || textureView.height <= 0) return
            fragment.applyTorVideoAspectTransform(textureView, needsRotation)
            textureView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
