/*
 * Returns resizeImageToJpeg's bytes for uri, always with the arguments 400 and 300.
 */
package com.dravelix.app.ui.sharedlist

import android.net.Uri

internal fun SharedListFlow.resizedBytes(uri: Uri): ByteArray =
    resizeImageToJpeg(uri, 400, 300)
