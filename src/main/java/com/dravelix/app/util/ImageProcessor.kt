package com.dravelix.app.util

import com.dravelix.app.ui.common.ChatImageCompression

/** A photo's bytes made ready to send, by the chats' one step (ChatImageCompression). */
object ImageProcessor {
    fun prepareBytes(bytes: ByteArray): ByteArray = ChatImageCompression.compress(bytes)
}
