package com.dravelix.app.ui.call

/** Live-feed original partial ("who is saying it"). */
internal fun CallScreenFragment.translationChatPartial(
    speakerId: String?,
    speakerName: String?,
    text: String,
) {
    if (_binding == null) return
    // Original lines keep speaker id and name; translated lines pass null.
    showLiveFeedLine(LIVE_ORIGINAL, speakerId, speakerName, text)
}
