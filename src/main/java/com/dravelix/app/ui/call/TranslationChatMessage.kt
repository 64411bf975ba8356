/*
 * Adds a finished translation chat line to the feed while the view binding exists.
 */
package com.dravelix.app.ui.call

internal fun CallScreenFragment.translationChatMessage(speakerId: String?, speakerName: String?, text: String) {
    if (_binding == null) return
    appendTranslationFeedLine(speakerId, speakerName, text)
}
