package com.dravelix.app.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App-wide image loader. Keeps decoded bitmaps in a bounded [LruCache]
 * (1/8 of the heap, measured in KB) and the decoded images in an on-disk cache
 * under the app's cache directory. Disk and network work runs on [Dispatchers.IO].
 */
object ChatImageCache {

    // Shared across callers; bounded to 1/8 of the heap, sized in KB.
    private val memoryCache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()
    ) {
        // Must return KB to match the KB budget given to the constructor, or the 1/8-heap bound no
        // longer holds.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    private fun cacheKey(url: String, maxDimensionPx: Int?): String =
        if (maxDimensionPx == null) url else "$url#t$maxDimensionPx"

    private fun diskFile(context: Context, cacheKey: String): File {
        // The hex MD5 of the key gives a fixed-length file name, so URL characters never reach the
        // path.
        val hash = MessageDigest.getInstance("MD5").digest(cacheKey.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The folder is recreated on every call in case the cache directory was cleared.
        return File(File(context.applicationContext.cacheDir, "chat_images").apply { mkdirs() }, hash)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqPx: Int): Int {
        var size = 1
        // Starting from half the sides yields the largest power of two that keeps both sides at
        // least reqPx. For example, 4000x3000 at 500 gives 4, which decodes to 1000x750. When
        // bounds are unknown the result is 1.
        var w = options.outWidth / 2
        var h = options.outHeight / 2
        while (w / size >= reqPx && h / size >= reqPx) size *= 2
        return size
    }

    private fun decodeSampledFromFile(path: String, maxDimensionPx: Int?): Bitmap? {
        if (maxDimensionPx == null) return BitmapFactory.decodeFile(path)
        // 1. Bounds only
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // 2. Decode with sample
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds, maxDimensionPx)
        })
    }

    private fun decodeSampledFromBytes(bytes: ByteArray, maxDimensionPx: Int?): Bitmap? {
        if (maxDimensionPx == null) return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds, maxDimensionPx)
        })
    }

    /**
     * @param maxDimensionPx if non-null, the image is down-sampled on load by a
     * power of two while both sides stay at least this many pixels; null loads
     * full resolution. The same [url] with different sizes is cached separately.
     */
    suspend fun load(context: Context, url: String, maxDimensionPx: Int? = null): Bitmap? {
        val key = cacheKey(url, maxDimensionPx)
        // A memory hit returns on the caller's thread without switching to IO.
        memoryCache.get(key)?.let { return it }
        return withContext(Dispatchers.IO) {
            val disk = diskFile(context, key)
            // The disk copy is already down-sampled, so sampling it again keeps inSampleSize at 1.
            var bitmap: Bitmap? = if (disk.exists()) {
                // An unreadable or corrupt file yields null, and loading falls through to the
                // network.
                runCatching { decodeSampledFromFile(disk.absolutePath, maxDimensionPx) }.getOrNull()
            } else null
            if (bitmap != null) {
                memoryCache.put(key, bitmap)
                return@withContext bitmap
            }
            // Any network or read failure yields null. The whole body is held in memory before
            // decoding.
            val bytes = runCatching { URL(url).openStream().use { it.readBytes() } }.getOrNull()
            bitmap = bytes?.let { runCatching { decodeSampledFromBytes(it, maxDimensionPx) }.getOrNull() }
            if (bitmap != null) {
                memoryCache.put(key, bitmap)
                // The image is re-encoded as lossless PNG. A failed write is ignored, and the
                // bitmap is still returned.
                runCatching { FileOutputStream(disk).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
            }
            // Returns null when neither disk nor network gives a decodable image, and nothing is
            // cached.
            bitmap
        }
    }
}
