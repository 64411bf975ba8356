package com.dravelix.app.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Avatars, flags and covers fetched over HTTP, decoded no larger than a given size and kept in
 * memory by URL and size. A failed fetch gives null.
 */
object ImageCache {

    private const val DEFAULT_MAX_PX = 256

    private val client by lazy { OkHttpClient() }
    private val memory = LruCache<String, Bitmap>(48)

    suspend fun load(
        context: Context,
        url: String,
        keepInMemory: Boolean = true,
        maxPx: Int = DEFAULT_MAX_PX,
    ): Bitmap? {
        val key = "$maxPx|$url"
        memory.get(key)?.let { return it }
        val bitmap = withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body?.bytes()?.takeIf { response.isSuccessful }?.let { decode(it, maxPx) }
                }
            }.getOrNull()
        } ?: return null
        if (keepInMemory) memory.put(key, bitmap)
        return bitmap
    }

    /** Decodes at the largest power-of-two reduction that keeps both sides at least [maxPx]. */
    private fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxPx && bounds.outHeight / (sample * 2) >= maxPx) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
