package com.dravelix.app.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.dravelix.app.domain.telephony.CountryDialingCodes
import com.dravelix.app.ui.dialer.PhoneNumberFormat

/**
 * Builds country **flag avatars** by painting the flag emoji of a number's
 * country onto a circle. Returns a [BitmapDrawable].
 */
object FlagAvatar {

    /**
     * Flag drawable for [number]'s detected country, or null if the number is
     * null, the country can't be determined or it has no flag emoji.
     */
    fun forNumber(context: Context, number: String?, sizeDp: Int = 96): Drawable? {
        val iso = number?.let { PhoneNumberFormat.isoOfNumber(it) } ?: return null
        val emoji = CountryDialingCodes.flagEmoji(iso)
        // A blank emoji means the country has no flag.
        if (emoji.isBlank()) return null

        val density = context.resources.displayMetrics.density
        // Never below 48px; e.g. 96dp at density 2.0 gives 192px.
        val sizePx = (sizeDp * density).toInt().coerceAtLeast(48)

        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = sizePx / 2f

        // Circular background.
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F2F4F0") }
        // The radius is half the side, so the circle touches every edge and the corners stay
        // transparent.
        canvas.drawCircle(center, center, center, bg)

        // Flag emoji, vertically centered.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx * 0.56f
            textAlign = Paint.Align.CENTER
        }
        // Because ascent is negative, this centres the glyph box on center; e.g. ascent -80 and
        // descent 20 put the baseline at center + 30.
        val baseline = center - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(emoji, center, baseline, textPaint)

        return BitmapDrawable(context.resources, bitmap)
    }
}
