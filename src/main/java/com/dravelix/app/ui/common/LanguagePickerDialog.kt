/*
 * Builds the picker layout in code and shows it at once, with a progress bar standing in for the
 * hidden spinner, then loads languages in the given scope and reveals the spinner and enables OK
 * only once a non-empty list arrives. Every exit goes through dismissal: the dismiss listener
 * calls onCancel unless the OK handler has set the picked flag first, so a completed pick reports
 * onPicked and not onCancel. The assign function is separate: it reads the profile, then writes it
 * back with the new language code.
 */
package com.dravelix.app.ui.common

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope

import com.dravelix.app.R
import com.dravelix.app.network.ApiService
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.network.UpdateProfileRequest

import kotlinx.coroutines.launch

/**
 * Reusable language picker. The language list is loaded from the backend; the OK button stays
 * disabled until it has arrived.
 */
object LanguagePickerDialog {

    fun show(
        context: Context,
        scope: LifecycleCoroutineScope,
        api: ApiService,
        onPicked: (LanguageOption) -> Unit,
        onCancel: () -> Unit = {},
        title: String = "Translate into which language?",
        message: String = "Choose your language. It becomes the language of your profile.",
        selectedCode: String? = null
    ) {
        // Screen density converts the dp values below to pixels; for example, at density 2.0 the
        // 20dp padding becomes 40px.
        val d = context.resources.displayMetrics.density

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt(), (20 * d).toInt())
            background = ContextCompat.getDrawable(context, R.drawable.dialog_light_gray_background)
        }
        root.addView(TextView(context).apply {
            text = title
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.BLACK)
        })
        root.addView(TextView(context).apply {
            text = message
            textSize = 13f
            setTextColor(Color.parseColor("#333333"))
            setPadding(0, (6 * d).toInt(), 0, (12 * d).toInt())
        })

        val loading = ProgressBar(context, null, android.R.attr.progressBarStyleSmall).also {
            root.addView(it, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })
        }
        val spinner = Spinner(context).apply { visibility = View.GONE }
        root.addView(spinner)

        val cancel = greenButton(context, d, "Cancel")
        // OK starts disabled and half transparent, and its click listener is attached only after
        // the list loads, so a tap before then does nothing.
        val ok = greenButton(context, d, "OK").apply { isEnabled = false; alpha = 0.5f }
        root.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(cancel, buttonParams(d))
            addView(ok, buttonParams(d))
        })

        val dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            setCancelable(true)
        }

        // The OK handler sets this before calling dismiss, so the dismiss listener skips onCancel
        // for a completed pick.
        var picked = false
        dialog.setOnDismissListener { if (!picked) onCancel() }
        cancel.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Window width is the smaller of 90% of screen width and 420dp; for a 1080px screen at
        // density 3 that is min(972, 1260) = 972px.
        dialog.window?.setLayout(
            minOf(context.resources.displayMetrics.widthPixels * 0.9f, 420 * d).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        scope.launch {
            // An exception, an unsuccessful response or a null body all become an empty list,
            // which takes the failure branch below.
            val languages = runCatching { api.getLanguages() }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body().orEmpty()
            loading.visibility = View.GONE
            if (languages.isEmpty()) {
                Toast.makeText(context, "Could not load languages", Toast.LENGTH_SHORT).show()
                // Because picked is still false, this dismissal also triggers onCancel.
                dialog.dismiss()
                return@launch
            }
            spinner.adapter = ArrayAdapter(
                context, android.R.layout.simple_spinner_dropdown_item, languages.map { it.name }
            )
            // Preselect the given language code when the list offers it
            val preselect = languages.indexOfFirst { it.code == selectedCode }.takeIf { it >= 0 }
            // indexOfFirst gives -1 when no code matches, which takeIf turns into null, so the
            // spinner keeps its default first entry.
            if (preselect != null) spinner.setSelection(preselect)
            spinner.visibility = View.VISIBLE
            ok.isEnabled = true
            ok.alpha = 1f
            ok.setOnClickListener {
                // getOrNull turns an out-of-range position, such as -1 when nothing is selected,
                // into null; the tap is then ignored and the dialog stays open.
                val choice = languages.getOrNull(spinner.selectedItemPosition) ?: return@setOnClickListener
                picked = true
                dialog.dismiss()
                onPicked(choice)
            }
        }
    }

    /**
     * Saves the given language as the user's profile language, keeping the other profile
     * fields. Returns true when the profile update succeeded.
     */
    suspend fun assign(api: ApiService, languageCode: String): Boolean {
        // If the profile read fails or is unsuccessful, this returns false before any update is
        // sent.
        val profile = runCatching { api.getProfile() }.getOrNull()
            ?.takeIf { it.isSuccessful }?.body() ?: return false
        val updated = runCatching {
            api.updateProfile(
                UpdateProfileRequest(
                    displayName = profile.displayName,
                    countryCode = profile.countryCode,
                    languageCode = languageCode,
                    financialPlan = profile.financialPlan
                )
            )
        }.getOrNull()
        // An exception during the update gives null, which, like an unsuccessful response, yields
        // false.
        return updated?.isSuccessful == true
    }

    /**
     * A TextView styled as a rounded, green-outlined button; the 1.5dp stroke is truncated to
     * whole pixels, so density 1 gives 1px.
     */
    private fun greenButton(context: Context, d: Float, label: String) =
        TextView(context).apply {
            text = label
            textSize = 15f
            setTextColor(Color.parseColor("#1B4D1E"))
            setTypeface(Typeface.DEFAULT_BOLD)
            gravity = android.view.Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#DFF3E0"))
                cornerRadius = 10 * d
                setStroke((1.5f * d).toInt(), Color.parseColor("#1B5E20"))
            }
            isClickable = true
        }

    /**
     * Zero width with weight 1 splits the row evenly between the two buttons, each 44dp tall with
     * a 14dp top margin.
     */
    private fun buttonParams(d: Float) =
        LinearLayout.LayoutParams(0, (44 * d).toInt(), 1f)
            .apply { setMargins((4 * d).toInt(), (14 * d).toInt(), (4 * d).toInt(), 0) }
}
