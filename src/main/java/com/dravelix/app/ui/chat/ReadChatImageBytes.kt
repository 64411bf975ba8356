/*
 * Reads a content URI fully into memory and closes the stream; a null stream yields null.
 */
package com.dravelix.app.ui.chat

import android.net.Uri

internal fun ChatFragment.readChatImageBytes(uri: Uri): ByteArray? {
    return requireContext().contentResolver.openInputStream(uri)?.use { stream ->
        stream.readBytes()
    }
}
