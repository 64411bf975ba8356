package com.dravelix.app.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * A chat photo made ready to send: decoded, turned upright by its EXIF orientation, scaled down so
 * that its longer side is at most [MAX_SIDE_PX], and JPEG-compressed. Bytes that don't decode as an
 * image come back as they are.
 */
object ChatImageCompression {

    private const val MAX_SIDE_PX = 2048
    private const val JPEG_QUALITY = 85

    fun compress(bytes: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return bytes
        // Decoded at the largest power-of-two fraction that keeps the longer side at or above the bound.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE_PX) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return bytes
        val scale = MAX_SIDE_PX.toFloat() / max(decoded.width, decoded.height)
        val scaled = if (scale >= 1f) decoded
        else Bitmap.createScaledBitmap(decoded, (decoded.width * scale).roundToInt(), (decoded.height * scale).roundToInt(), true)
        val degrees = runCatching { ImageOrientationUtils.degrees(bytes.inputStream()) }.getOrDefault(0)
        val out = ByteArrayOutputStream()
        ImageOrientationUtils.rotateIfNeeded(scaled, degrees).compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return out.toByteArray()
    }
}
