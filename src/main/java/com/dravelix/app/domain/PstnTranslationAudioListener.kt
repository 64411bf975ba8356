/*
 * Callbacks the PSTN engine uses to hand socket events to its owner. Only subtitles, chat
 * messages, disconnects and errors must be implemented; onChatLine defaults to forwarding its text
 * to onChatMessage, and the others to doing nothing.
 */
package com.dravelix.app.domain

import org.json.JSONObject

interface PstnTranslationAudioListener {
    fun onSubtitle(text: String)
    fun onChatMessage(text: String)
    fun onChatLine(speakerId: String?, speakerName: String?, text: String) {
        onChatMessage(text)
    }
    fun onPeerLine(
        id: String,
        label: String,
        original: String,
        translation: String?,
        isReply: Boolean
    ) = Unit
    fun onTranslationDone() = Unit
    fun onLineTranslation(on: Boolean) = Unit
    fun onControl(message: JSONObject) = Unit
    fun onReconnected() = Unit
    fun onDisconnected()
    fun onError(message: String)
}
