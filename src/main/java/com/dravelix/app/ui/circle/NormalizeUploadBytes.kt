/*
 * Runs raw upload bytes through ImageOrientationUtils.normalizeJpegBytes and returns its result.
 */
package com.dravelix.app.ui.circle

import com.dravelix.app.ui.common.ImageOrientationUtils

fun normalizeUploadBytes(rawBytes: ByteArray): ByteArray = ImageOrientationUtils.normalizeJpegBytes(rawBytes)
