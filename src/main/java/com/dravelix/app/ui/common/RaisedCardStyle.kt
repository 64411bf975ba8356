package com.dravelix.app.ui.common

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.TextView

/**
 * "Raised" visual style for list cards: text colors, engraved text shadows,
 * a recessed status dot and a glow drawable for card backgrounds.
 */
object RaisedCardStyle {

    /** Wall of the avatar in dp. */
    const val AVATAR_WALL_DP = 2

    /** Name — dark gray. */
    val NAME_COLOR = Color.parseColor("#555555")
    /** Subtitle — dark gray. */
    val SECOND_LINE_COLOR = Color.parseColor("#6b6b6b")
    /** Time — dark gray. */
    val TIME_COLOR = Color.parseColor("#6b6b6b")

    /** Engraved look: a soft white shadow offset down and to the right. */
    fun engrave(view: TextView, on: Boolean, density: Float) {
        if (on) {
            // Example at density 2: blur 0.8px, offset 1.8px right and 3.2px down.
            view.setShadowLayer(0.4f * density, 0.9f * density, 1.6f * density, Color.WHITE)
        } else {
            // A zero radius removes the shadow layer.
            view.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        }
    }

    /** Deeper engraved look: a sharper white shadow with a larger offset. */
    fun engraveDeep(view: TextView, on: Boolean, density: Float) {
        if (on) {
            // Compared with `engrave`, this uses a smaller blur and a larger offset. Example at
            // density 2: blur 0.5px, offset 2.8px by 4.8px.
            view.setShadowLayer(0.25f * density, 1.4f * density, 2.4f * density, Color.WHITE)
        } else {
            view.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        }
    }

    /** A round dot of [color] with a dark gradient from the top and a light one from the bottom. */
    fun recessedDot(color: Int): Drawable {
        val fill = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        // With three stops, the darkening fades out by mid-height, leaving the lower half
        // untouched.
        val dark = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x59000000, Color.TRANSPARENT, Color.TRANSPARENT)
        ).apply { shape = GradientDrawable.OVAL }
        // `0xB3FFFFFF` does not fit in an Int literal, so it needs `toInt()`. `0x59000000` fits as
        // is.
        val light = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(0xB3FFFFFF.toInt(), 0x00FFFFFF, 0x00FFFFFF)
        ).apply { shape = GradientDrawable.OVAL }
        // Layers draw in array order: the fill first, then the dark and light overlays on top.
        return LayerDrawable(arrayOf(fill, dark, light))
    }

    /**
     * A light rounded rect (left and right corner radii set separately) that
     * casts a colored shadow glow; drawn [passes] times to intensify the glow.
     */
    class GlowDrawable(
        private val glowColor: Int,
        private val blurPx: Float,
        private val offsetYPx: Float,
        private val leftRadiusPx: Float,
        private val rightRadiusPx: Float,
        private val passes: Int = 1,
    ) : Drawable() {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#EAECE8")
            // The shadow blur and offset spread beyond `bounds`, so the glow is drawn outside the
            // rect.
            setShadowLayer(blurPx, 0f, offsetYPx, glowColor)
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            // The radii come as x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left. So the left corners get `leftRadiusPx` and the right corners get
            // `rightRadiusPx`.
            val radii = floatArrayOf(
                leftRadiusPx, leftRadiusPx,
                rightRadiusPx, rightRadiusPx,
                rightRadiusPx, rightRadiusPx,
                leftRadiusPx, leftRadiusPx
            )
            val path = Path()
            path.addRoundRect(RectF(bounds), radii, Path.Direction.CW)
            // A `passes` of 0 or less still draws once. Each extra pass stacks another shadow,
            // which makes the glow denser.
            repeat(passes.coerceAtLeast(1)) {
                canvas.drawPath(path, paint)
            }
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
