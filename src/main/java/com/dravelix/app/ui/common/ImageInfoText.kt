/*
 * Joins the URL's last path segment, the send time moved from UTC to the device's zone and locale,
 * and the size in binary units, skipping any part that is missing or fails to parse.
 */
package com.dravelix.app.ui.common

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The line under a full-screen chat image: file name, local send time and size, e.g. "a.jpg · 12 Dec 2026, 14:30 · 1.5 MB". */
object ImageInfoText {

    fun build(url: String, createdAt: String?, sizeBytes: Int?): String {
        val name = url.substringBefore('?').substringAfterLast('/')
        val time = createdAt?.let { iso ->
            runCatching {
                val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                // Only the first 19 characters are read, so fractional seconds or a zone suffix
                // are ignored; any parse failure leaves the time out.
                SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(utc.parse(iso.take(19))!!)
            }.getOrNull()
        }
        val size = sizeBytes?.let {
            when {
                // For example, 1,572,864 bytes gives "1.5 MB".
                it >= 1024 * 1024 -> "%.1f MB".format(Locale.getDefault(), it / 1_048_576.0)
                it >= 1024 -> "%.0f KB".format(Locale.getDefault(), it / 1024.0)
                else -> "$it B"
            }
        }
        return listOfNotNull(name.ifBlank { null }, time, size).joinToString(" · ")
    }
}
