package com.dravelix.app.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Turns photos upright by their EXIF orientation, so they show and upload the right way up. */
object ImageOrientationUtils {

    /** The clockwise turn the EXIF orientation of [uri] asks for: 0, 90, 180 or 270. */
    fun exifRotationDegrees(context: Context, uri: Uri): Int =
        runCatching { context.contentResolver.openInputStream(uri)?.use(::degrees) }.getOrNull() ?: 0

    fun rotateIfNeeded(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** JPEG bytes turned upright; bytes that need no turn, or that don't decode, come back as they are. */
    fun normalizeJpegBytes(bytes: ByteArray): ByteArray {
        val degrees = runCatching { degrees(bytes.inputStream()) }.getOrDefault(0)
        if (degrees == 0) return bytes
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val out = ByteArrayOutputStream()
        rotateIfNeeded(bitmap, degrees).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    internal fun degrees(input: InputStream): Int =
        when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
