package com.dravelix.app.ui.call

/** One translated line in the live feed. */
internal fun CallScreenFragment.translationSubtitleLine(text: String) {
    if (_binding == null) return
    // Translated lines carry no speaker, so id and name are null.
    showLiveFeedLine(LIVE_TRANSLATION, null, null, text)
}
