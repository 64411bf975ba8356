/*
 * Reacts to a spinner pick by storing the chosen option's code2 in the shared ref, saving it
 * through LocalTts and re-running setupLocalVoiceAsk with the same ref, status text and button.
 */
package com.dravelix.app.ui.account

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.dravelix.app.domain.LocalTts
import com.dravelix.app.network.LanguageOption
import kotlin.jvm.internal.Ref

private class LocalVoiceLanguageListener(
    private val languages: Ref.ObjectRef<List<LanguageOption>>,
    private val selectedIso: Ref.ObjectRef<String?>,
    private val fragment: AccountSettingsFragment,
    private val statusText: TextView,
    private val button: View,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // An out-of-range position or a null code2 changes nothing; the list is read from the ref
        // on each pick.
        languages.element.getOrNull(position)?.code2?.let { iso ->
            selectedIso.element = iso
            LocalTts.saveLanguage(fragment.requireContext(), iso)
            setupLocalVoiceAsk(selectedIso, statusText, button, fragment)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
