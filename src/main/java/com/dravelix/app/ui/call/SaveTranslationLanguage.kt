package com.dravelix.app.ui.call

import android.widget.Toast
import com.dravelix.app.network.LanguageOption
import com.dravelix.app.ui.common.LanguagePickerDialog

/**
 * Persist the chosen translation language server-side, then proceed. If the save fails we toast
 * and translation is not started.
 */
internal suspend fun CallScreenFragment.saveTranslationLanguage(
    lang: LanguageOption,
    proceed: () -> Unit,
) {
    val saved = LanguagePickerDialog.assign(api, lang.code)
    // The fragment may detach while saving; then neither the toast nor proceed runs, since
    // requireContext would throw.
    if (!isAdded) return
    if (!saved) {
        Toast.makeText(requireContext(),
            "Could not save the language - translation not started", Toast.LENGTH_SHORT).show()
        return
    }
    proceed()
}
