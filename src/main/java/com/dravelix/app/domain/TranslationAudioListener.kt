/*
 * Callbacks from TranslationAudioEngine; subtitles, latency markers, meter levels, errors and
 * disconnects must be handled, while chat and speaking-state events default to no-ops.
 */
package com.dravelix.app.domain

interface TranslationAudioListener {
    fun onSubtitle(text: String)
    fun onChatMessage(speakerId: String?, speakerName: String?, text: String) = Unit
    fun onChatPartial(speakerId: String?, speakerName: String?, text: String) = Unit
    fun onLatencyEvent(event: String, timestampMs: Long)
    fun onAudioLevel(direction: String, level: Double)
    fun onTranslatedSpeechActive(active: Boolean) = Unit
    fun onError(message: String)
    fun onDisconnected()
}
