package com.dravelix.app.ui.common

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The small location indicator dot: green within [GREEN_MINUTES], yellow within
 * [YELLOW_MINUTES], otherwise grey (also when the record time is missing or unreadable).
 */
object LocationLamp {

    const val GREEN_MINUTES = 10
    const val YELLOW_MINUTES = 30

    val GREEN = Color.parseColor("#2E7D32")
    val YELLOW = Color.parseColor("#F9A825")
    val OFF = Color.parseColor("#BDBDBD")

    /**
     * The lamp color for the given record time, or null when [hasAccess] is false (no dot is
     * shown). Defaults to the current time; pass [nowMs] to compare against another moment.
     */
    fun color(hasAccess: Boolean, recordedAtIso: String?, nowMs: Long = System.currentTimeMillis()): Int? {
        if (!hasAccess) return null
        val recordedMs = parse(recordedAtIso) ?: return OFF
        // Fractional minutes keep the limits exact: 10.5 minutes is yellow, exactly 10 is green. A
        // record time later than nowMs gives a negative value, which counts as green.
        val minutes = (nowMs - recordedMs) / 60_000.0
        return when {
            minutes <= GREEN_MINUTES -> GREEN
            minutes <= YELLOW_MINUTES -> YELLOW
            else -> OFF
        }
    }

    fun dot(color: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    private fun parse(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            // Fractional seconds and a trailing 'Z' are dropped, and the rest is read as UTC.
            val trimmed = iso.substringBefore('.').removeSuffix("Z")
            // A new formatter is made per call because SimpleDateFormat isn't thread-safe.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(trimmed)?.time
        } catch (_: Throwable) {
            null
        }
    }
}
