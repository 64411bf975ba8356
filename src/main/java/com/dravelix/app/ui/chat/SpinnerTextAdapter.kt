/*
 * Array adapter for a spinner that keeps the selected label on one centered blue line. It shrinks
 * the font as the text grows and ends anything that still does not fit with an ellipsis. Drop-down
 * rows keep the base size without shrinking.
 */
package com.dravelix.app.ui.chat

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** Spinner legible: un renglón, fuente reducida si el texto es largo. */
private class SpinnerTextAdapter(
    context: Context,
    private val isPhone: Boolean,
    items: List<String>,
) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val tv = super.getView(position, convertView, parent) as TextView
        val base = if (isPhone) 16f else 22.4f
        val len = getItem(position)?.length ?: 0
        // Labels longer than 10 characters scale inversely with their length, with a floor of 65%
        // of base. On a phone, a 20-character label gives 16*10/20 = 8, which is raised to 10.4. A
        // null item counts as length 0 and keeps the base size.
        val size = when {
            len <= 10 -> base
            else -> (base * 10f / len).coerceAtLeast(base * 0.65f)
        }
        tv.textSize = size
        tv.setPadding(0, tv.paddingTop, 0, tv.paddingBottom)
        tv.setTextColor(Color.parseColor("#1E96F0"))
        tv.maxLines = 1
        tv.gravity = Gravity.CENTER
        tv.ellipsize = TextUtils.TruncateAt.END
        return tv
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val tv = super.getDropDownView(position, convertView, parent) as TextView
        tv.setTextColor(Color.parseColor("#1E96F0"))
        tv.textSize = if (isPhone) 16f else 22.4f
        tv.gravity = Gravity.CENTER
        return tv
    }
}
