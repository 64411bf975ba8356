package com.dravelix.app.ui.call

import android.view.View

/** Shows the subtitle text, hiding the view when it is blank. */
internal fun CallScreenFragment.translationSubtitleText(text: String) {
    if (_binding == null) return
    binding.subtitleText.text = text
    // Whitespace-only text also counts as blank and hides the view.
    binding.subtitleText.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
}
