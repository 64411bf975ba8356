package com.dravelix.app.ui.common

import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import android.view.WindowManager

/** Width caps in dp. */
private const val MODAL_MAX_WIDTH_DP = 420f
private const val APP_MAX_WIDTH_DP = 768f

/**
 * Cap this dialog's width to [MODAL_MAX_WIDTH_DP] (or the wider
 * [APP_MAX_WIDTH_DP] when [height] is MATCH_PARENT), never exceeding the
 * screen width, and apply [height].
 */
fun Dialog.capWidthToAppColumn(context: Context, height: Int = WindowManager.LayoutParams.WRAP_CONTENT) {
    val cap = if (height == WindowManager.LayoutParams.MATCH_PARENT) APP_MAX_WIDTH_DP else MODAL_MAX_WIDTH_DP
    // Converts dp to px, e.g. 420dp at density 2.0 is 840px.
    val maxWidth = (TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, cap, context.resources.displayMetrics,
    )).toInt()
    val screenWidth = context.resources.displayMetrics.widthPixels
    // The width never exceeds the screen. This is a no-op when the dialog has no window.
    window?.setLayout(minOf(screenWidth, maxWidth), height)
}

/** The same cap, called with the dialog as the first argument. */
@JvmName("capDialogWidthToAppColumn")
fun capWidthToAppColumn(dialog: Dialog, context: Context, height: Int = WindowManager.LayoutParams.WRAP_CONTENT) =
    dialog.capWidthToAppColumn(context, height)
