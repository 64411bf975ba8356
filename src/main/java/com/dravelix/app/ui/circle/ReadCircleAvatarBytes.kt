package com.dravelix.app.ui.circle

import android.net.Uri

// Read the picked photo into a byte array for the upload.
internal fun readCircleAvatarBytes(ui: CircleUi, uri: Uri): ByteArray? =
    ui.context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
