package com.dravelix.app.push

import android.content.Context

import com.dravelix.app.network.RetrofitClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

/**
 * The account's chosen ringtone as a local file, so an incoming call can ring without the
 * network. No ringtone URL means the bundled default rings, so the cached file goes.
 */
object RingtoneCache {
    private const val FILE_NAME = "ringtone"

    /** True when the file of [url] is cached, downloading it if it is not yet. */
    suspend fun ensureCached(context: Context, url: String?): Boolean = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, FILE_NAME)
        val urlFile = File(context.filesDir, "$FILE_NAME.url")
        if (url.isNullOrBlank()) {
            file.delete()
            urlFile.delete()
            return@withContext false
        }
        if (file.length() > 0 && urlFile.exists() && urlFile.readText() == url) return@withContext true
        val body = runCatching { RetrofitClient.create().downloadRingtoneFile(url) }.getOrNull()
            ?.takeIf { it.isSuccessful }?.body() ?: return@withContext false
        val partial = File(context.filesDir, "$FILE_NAME.part")
        runCatching {
            body.byteStream().use { input -> partial.outputStream().use { input.copyTo(it) } }
            partial.renameTo(file) && run { urlFile.writeText(url); true }
        }.getOrDefault(false)
    }

    fun getCachedFile(context: Context): File? =
        File(context.filesDir, FILE_NAME).takeIf { it.length() > 0 }
}
