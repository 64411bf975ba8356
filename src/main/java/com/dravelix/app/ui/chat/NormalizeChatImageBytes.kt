/*
 * Hands chat image bytes to the shared JPEG orientation normalizer and returns its output.
 */
package com.dravelix.app.ui.chat

import com.dravelix.app.ui.common.ImageOrientationUtils

internal fun normalizeChatImageBytes(rawBytes: ByteArray): ByteArray =
    ImageOrientationUtils.normalizeJpegBytes(rawBytes)
