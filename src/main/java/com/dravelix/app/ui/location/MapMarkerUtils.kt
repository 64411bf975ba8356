package com.dravelix.app.ui.location

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

/**
 * Map marker bitmaps + small helpers.
 */
object MapMarkerUtils {
    const val LIGHT_RED_COLOR = "#FFD0D0"

    /**
     * Returns a BitmapDescriptor for a filled circle with a white outline.
     * diameterDp: size in dp.
     */
    fun coloredCircle(context: Context, colorInt: Int, diameterDp: Int = 20): BitmapDescriptor {
        val density = context.resources.displayMetrics.density
        // The 8 px floor keeps small diameters drawable. For example, 20 dp at density 2.0 gives
        // 40 px.
        val sizePx = (diameterDp * density).toInt().coerceAtLeast(8)
        val strokePx = 2f * density
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val centerX = sizePx / 2f
        val centerY = sizePx / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorInt
            style = Paint.Style.FILL
        }
        // The radius is inset by the stroke width, so the centered white ring stays inside the
        // bitmap.
        canvas.drawCircle(centerX, centerY, (sizePx / 2f - strokePx), paint)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = strokePx
        }
        canvas.drawCircle(centerX, centerY, (sizePx / 2f - strokePx), strokePaint)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * A [BitmapDescriptor] plus the anchor needed to seat it on a geo-coordinate.
     * Labeled markers are tall bitmaps whose meaningful point is NOT the bitmap center, so the
     * caller must anchor with (anchorU, anchorV).
     */
    data class LabeledMarker(
        val descriptor: BitmapDescriptor,
        val anchorU: Float,
        val anchorV: Float,
    )

    /**
     * A colored circle marker with a small text badge above it.
     * Anchor with (anchorU, anchorV) so the circle's center sits on the geo-point.
     */
    fun coloredCircleWithLabel(
        context: Context,
        colorInt: Int,
        label: String,
        diameterDp: Int = 14,
        textSizeSp: Float = 9f,
    ): LabeledMarker {
        val density = context.resources.displayMetrics.density
        /**
         * The label uses scaledDensity so it follows the user's font scale, while shapes use
         * density.
         */
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        val circleSizePx = (diameterDp * density).toInt().coerceAtLeast(8)
        val strokePx = 1.5f * density
        val gapPx = 2f * density

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1A1A1A")
            textSize = textSizeSp * scaledDensity
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        val textMetrics = textPaint.fontMetrics
        val textHeight = textMetrics.descent - textMetrics.ascent
        val textWidth = textPaint.measureText(label)
        val pad = 3f * density
        /**
         * The badge is never narrower than the circle, and this value is the bitmap width.
         */
        val badgeWidth = maxOf(textWidth + 2 * pad, circleSizePx.toFloat()).toInt()
        val badgeHeight = textHeight + 2 * pad

        /**
         * The layout runs from top to bottom as badge, gap, circle. At density 2 the gap is 4 px
         * and the circle is 28 px, so the height is badgeHeight plus 32, truncated.
         */
        val bitmapHeight = (gapPx + badgeHeight + circleSizePx).toInt()
        val bitmap = Bitmap.createBitmap(badgeWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val centerX = badgeWidth / 2f

        // White label badge near top
        val badgeRect = RectF(centerX - textWidth / 2f - pad, 0f, centerX + textWidth / 2f + pad, badgeHeight)
        val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha 235 of 255 leaves the badge slightly see-through over the map.
            color = Color.argb(235, 255, 255, 255)
        }
        canvas.drawRoundRect(badgeRect, pad, pad, badgePaint)
        /**
         * Ascent is negative, so this baseline puts the top of the text pad pixels below the
         * bitmap top.
         */
        canvas.drawText(label, centerX, pad - textMetrics.ascent, textPaint)

        // Small colored circle with white outline below — its center is what gets anchored.
        val circleCenterX = centerX
        /**
         * The circle touches the bottom edge. For example, a height of 60 with a 28 px circle puts
         * the center at 46, so anchorV is about 0.77.
         */
        val circleCenterY = bitmapHeight - circleSizePx / 2f
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorInt
            style = Paint.Style.FILL
        }
        canvas.drawCircle(circleCenterX, circleCenterY, circleSizePx / 2f - strokePx, fillPaint)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = strokePx
        }
        canvas.drawCircle(circleCenterX, circleCenterY, circleSizePx / 2f - strokePx, strokePaint)

        return LabeledMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = circleCenterY / bitmapHeight,
        )
    }

    /**
     * A teardrop "pin" marker (head circle + pointed tip) with a small text badge above the head.
     * Anchor with (anchorU, anchorV) so the pointed tip sits on the geo-point.
     */
    fun pinWithLabel(
        context: Context,
        colorInt: Int,
        label: String,
        headDiameterDp: Int = 22,
        textSizeSp: Float = 9f,
    ): LabeledMarker {
        val density = context.resources.displayMetrics.density
        val scaledDensity = context.resources.displayMetrics.scaledDensity
        // The 10 px floor keeps the head and the tip proportions usable at tiny sizes.
        val headDiameterPx = (headDiameterDp * density).toInt().coerceAtLeast(10)
        val headRadiusPx = headDiameterPx / 2f
        // The tip length is 0.9 of the head diameter. For example, a 44 px head gives a 39.6 px
        // tip.
        val tipHeightPx = 0.9f * headDiameterPx
        val strokePx = 1.5f * density
        val gapPx = 2f * density

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1A1A1A")
            textSize = textSizeSp * scaledDensity
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        val textMetrics = textPaint.fontMetrics
        val textHeight = textMetrics.descent - textMetrics.ascent
        val textWidth = textPaint.measureText(label)
        val pad = 3f * density
        val badgeWidth = maxOf(textWidth + 2 * pad, headDiameterPx.toFloat()).toInt()
        val badgeHeight = textHeight + 2 * pad

        val headTopPx = gapPx + badgeHeight
        val tipBottomPx = headDiameterPx + tipHeightPx + headTopPx
        val bitmapHeight = tipBottomPx.toInt()
        val bitmap = Bitmap.createBitmap(badgeWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val centerX = badgeWidth / 2f

        // White label badge near top
        val badgeRect = RectF(centerX - textWidth / 2f - pad, 0f, centerX + textWidth / 2f + pad, badgeHeight)
        val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(235, 255, 255, 255)
        }
        canvas.drawRoundRect(badgeRect, pad, pad, badgePaint)
        canvas.drawText(label, centerX, pad - textMetrics.ascent, textPaint)

        val headCenterX = centerX
        val headCenterY = headTopPx + headRadiusPx

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colorInt
            style = Paint.Style.FILL
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = strokePx
        }

        // Teardrop tip — a narrow triangle dropping from the bottom of the head.
        val tipHalfWidth = headRadiusPx * 0.55f
        val tipPath = Path().apply {
            // The triangle's upper corners sit 0.55 radius right of and below the center. At about
            // 0.78 radius from the center, they lie inside the head disc.
            moveTo(centerX - tipHalfWidth, headCenterY + tipHalfWidth)
            lineTo(centerX, tipBottomPx)
            lineTo(centerX + tipHalfWidth, headCenterY + tipHalfWidth)
            close()
        }
        // The tip is filled and outlined before the head so the disc covers the triangle's upper
        // corners and the outline's edges inside the head.
        canvas.drawPath(tipPath, fillPaint)
        canvas.drawPath(tipPath, strokePaint)

        // Head — filled disc with white ring.
        canvas.drawCircle(headCenterX, headCenterY, headRadiusPx - strokePx / 2f, fillPaint)
        canvas.drawCircle(headCenterX, headCenterY, headRadiusPx - strokePx / 2f, strokePaint)

        // Small white inner dot.
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        // The dot radius is 0.32 of the head radius. For example, a 22 px head radius gives about
        // 7 px.
        canvas.drawCircle(headCenterX, headCenterY, headRadiusPx * 0.32f, dotPaint)

        // Anchor at the tip, horizontally centered.
        return LabeledMarker(
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap),
            anchorU = 0.5f,
            anchorV = tipBottomPx / bitmapHeight,
        )
    }
}
