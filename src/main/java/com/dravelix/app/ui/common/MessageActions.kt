/*
 * Builds, entirely in code, the two pieces of UI for acting on a chat message: a popup menu pinned
 * to the tapped view and an edit dialog. Both use styledButton for their buttons, so they look the
 * same. showMenu first builds a panel and adds its three rows through showMenuRow, and only then
 * creates the PopupWindow and places it in screen coordinates. The row listeners read the popup
 * variable only when clicked, and by then it has been assigned. The edit dialog checks and trims
 * the text only when Save is pressed. Nothing is kept between calls.
 */
package com.dravelix.app.ui.common

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import com.dravelix.app.R

import kotlin.math.max

/**
 * Shared message action menu and edit dialog.
 *
 * The menu is a rounded-rect card with three [styledButton]s stacked
 * edge-to-edge, anchored on the tapped view.
 */
object MessageActions {

    /**
     * These colors are parsed with Color.parseColor each time a view is built. ROW_DP is used only
     * to work out the menu's minimum height.
     */
    private const val CARD_BACKGROUND = "#FFFFFF"
    private const val BUTTON_FILL = "#DFF3E0"
    private const val BUTTON_OUTLINE = "#1B5E20"
    private const val BUTTON_TEXT = "#1B4D1E"
    private const val ROW_DP = 38

    /**
     * Shows the action menu pinned to [anchor]: half the screen wide, aligned to
     * the anchor's right edge and vertically centered on it, kept on screen.
     * Each option dismisses the popup before running its action.
     */
    fun showMenu(
        anchor: View,
        onDeleteForMe: () -> Unit,
        onDeleteForAll: () -> Unit,
        onEdit: () -> Unit
    ) {
        val context = anchor.context
        val density = context.resources.displayMetrics.density
        val screenW = context.resources.displayMetrics.widthPixels
        val screenH = context.resources.displayMetrics.heightPixels
        val menuW = screenW / 2
        // The height is the larger of twice the anchor's height and three rows plus the panel's
        // 4dp top and bottom padding. For example, at density 2 with a 60px anchor this is
        // max(120, 76*3 + 16) = 244px.
        val menuH = max(anchor.height * 2, (ROW_DP * density).toInt() * 3 + (8 * density).toInt())
        // This is lateinit because the listeners are created before the PopupWindow exists. They
        // only read popup on a click, which can only happen after it is assigned below.
        lateinit var popup: PopupWindow
        // The popup is dismissed before the action runs, so an action such as opening the edit
        // dialog starts with the menu already gone.
        fun option(action: () -> Unit) = View.OnClickListener {
            popup.dismiss()
            action()
        }
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor(CARD_BACKGROUND))
                cornerRadius = 14 * density
                setStroke((1 * density).toInt(), Color.parseColor("#2E7D32"))
            }
            elevation = 12 * density
            setPadding(0, (4 * density).toInt(), 0, (4 * density).toInt())
        }
        showMenuRow(context, panel, density, "Delete for me", option(onDeleteForMe))
        showMenuRow(context, panel, density, "Delete for all", option(onDeleteForAll))
        showMenuRow(context, panel, density, "Edit", option(onEdit))
        // focusable is true, and together with isOutsideTouchable a touch outside the menu
        // dismisses it.
        popup = PopupWindow(panel, menuW, menuH, true).apply {
            isOutsideTouchable = true
            elevation = 12 * density
        }
        // getLocationOnScreen gives the anchor's top-left in absolute pixels, which is the frame
        // showAtLocation uses with NO_GRAVITY.
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // The menu's right edge lines up with the anchor's. For example, with screenW 1080 and
        // menuW 540, an anchor at x=600 that is 400 wide gives 460. An anchor at x=0 that is 300
        // wide gives -240, which is clamped to 0. The max(0, …) keeps the upper bound from going
        // negative, since coerceIn throws when max < min.
        val popupX = (location[0] + anchor.width - menuW)
            .coerceIn(0, max(0, screenW - menuW))
        // Centers the menu on the anchor. This clamp matters most here, because menuH can grow
        // past the screen height with a tall anchor, and then the bound collapses to 0.
        val popupY = (location[1] + anchor.height / 2 - menuH / 2)
            .coerceIn(0, max(0, screenH - menuH))
        popup.showAtLocation(anchor.rootView, Gravity.NO_GRAVITY, popupX, popupY)
    }

    /** One styled menu row, sharing the panel height equally with the others. */
    private fun showMenuRow(
        context: Context,
        panel: LinearLayout,
        density: Float,
        label: String,
        onClick: View.OnClickListener
    ) {
        // Each row has height 0 and weight 1, so the three rows share menuH equally after the
        // padding and their 3dp/8dp margins.
        val button = styledButton(context, label).apply {
            setOnClickListener(onClick)
        }
        panel.addView(
            button,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            ).apply {
                setMargins(
                    (8 * density).toInt(), (3 * density).toInt(),
                    (8 * density).toInt(), (3 * density).toInt()
                )
            }
        )
    }

    /** Light-green rounded button with an outline and bold text. */
    private fun styledButton(context: Context, label: String): TextView {
        val density = context.resources.displayMetrics.density
        return TextView(context).apply {
            text = label
            textSize = 15f
            setTextColor(Color.parseColor(BUTTON_TEXT))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.parseColor(BUTTON_FILL))
                cornerRadius = 10 * density
                setStroke((1.5f * density).toInt(), Color.parseColor(BUTTON_OUTLINE))
            }
            isClickable = true
        }
    }

    /**
     * Rounded "Edit message" dialog built programmatically, 90% of the screen
     * wide. Prefilled text, cursor at end, multi-line, keyboard opens right away.
     * Saving an empty text shows an error; saving unchanged text just closes.
     * Calls [onSave] only on a real change.
     */
    fun showEditDialog(context: Context, initialText: String, onSave: (String) -> Unit) {
        val density = context.resources.displayMetrics.density
        // This helper truncates, so fractional pixels are dropped.
        fun dp(value: Int) = (value * density).toInt()
        val dialog = Dialog(context)
        // This must be called before setContentView, because Android rejects window feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.dialog_light_gray_background)
            setPadding(dp(20), dp(18), dp(20), dp(18))
        }
        root.addView(
            TextView(context).apply {
                text = "Edit message"
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.parseColor("#1B1B1B"))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(12) }
        )
        val input = EditText(context).apply {
            // setSelection reads the text that was just set, which puts the cursor after the last
            // character.
            setText(initialText)
            // Cursor at the end.
            setSelection(text.length)
            // The multi-line flag lets Enter insert line breaks instead of acting as a submit
            // action.
            inputType = EditorInfo.TYPE_CLASS_TEXT or
                EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE or
                EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
            // The field grows from 3 to 8 lines and scrolls beyond that.
            minLines = 3
            maxLines = 8
            gravity = Gravity.TOP or Gravity.START
            setBackgroundResource(R.drawable.user_item_background)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            setTextColor(Color.BLACK)
            textSize = 16f
        }
        root.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val cancel = styledButton(context, "Cancel").apply { setOnClickListener { dialog.dismiss() } }
        val save = styledButton(context, "Save").apply {
            setOnClickListener {
                // orEmpty covers null text, and trim drops surrounding whitespace, so "  hi  "
                // becomes "hi".
                val newText = input.text?.toString()?.trim().orEmpty()
                if (newText.isEmpty()) {
                    // The error is shown on the field itself, and the dialog stays open so the
                    // user can correct it.
                    input.error = "The message cannot be empty"
                    return@setOnClickListener
                }
                // The comparison is against the trimmed original, so "hi " edited to "hi" does not
                // call onSave. The value passed on is always trimmed.
                dialog.dismiss()
                if (newText != initialText.trim()) onSave(newText)
            }
        }
        // A width of 0 with weight 1 splits the row equally, and the two 8dp margins leave a 16dp
        // gap between the buttons.
        buttons.addView(
            cancel,
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginEnd = dp(8) }
        )
        buttons.addView(
            save,
            LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(8) }
        )
        root.addView(
            buttons,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(16) }
        )

        dialog.setContentView(root)
        // The transparent window background lets the root's rounded drawable show without the
        // default dialog frame. setLayout comes after setContentView so that the size applies. At
        // 1080px wide, the dialog is 972px.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout((context.resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            // ALWAYS_VISIBLE asks for the keyboard when the window gains focus, and ADJUST_RESIZE
            // shrinks the window so the buttons stay above it.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
        // Keyboard opens right away.
        dialog.setOnShowListener {
            // Focus and showSoftInput run in the show listener because the dialog's window and the
            // input's focus only exist once it is shown.
            input.requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
        dialog.show()
    }
}
