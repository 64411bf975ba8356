/*
 * Gives a view a rounded-rectangle outline where both left corners use one radius and both right
 * corners use another.
 */
package com.dravelix.app.ui.users

import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider

class RowCardOutline(
    private val leftRadiusPx: Float,
    private val rightRadiusPx: Float
) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // With zero or negative width or height, it returns early and leaves the outline unset.
        if (view.width <= 0 || view.height <= 0) return
        // Corner order: top-left, top-right, bottom-right, bottom-left
        val radii = floatArrayOf(
            leftRadiusPx, leftRadiusPx,
            rightRadiusPx, rightRadiusPx,
            rightRadiusPx, rightRadiusPx,
            leftRadiusPx, leftRadiusPx
        )
        val path = Path()
        // Each corner takes an x and a y radius, which is why the radii array holds eight values
        // across the full view bounds.
        path.addRoundRect(RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()), radii, Path.Direction.CW)
        outline.setConvexPath(path)
    }
}
