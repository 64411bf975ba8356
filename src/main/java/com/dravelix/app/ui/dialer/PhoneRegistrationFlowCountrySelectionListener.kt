/*
 * Filters Spinner selection events so that only a user-driven change to a different position calls
 * PhoneRegistrationFlow.loadRequirementsFor. State between events lives in two shared Ref holders.
 * One is a touch flag that other code must set before the event. The other is the last handled
 * position.
 */
package com.dravelix.app.ui.dialer

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Reloads requirements when the user actually changes the country in the list. */
class PhoneRegistrationFlowCountrySelectionListener internal constructor(
    private val userTouchedList: Ref.BooleanRef,
    private val lastHandledPosition: Ref.IntRef,
    private val countries: List<Pair<String, String>>,
    private val errorText: TextView,
    private val progress: ProgressBar,
    private val spinner: Spinner,
    private val fragment: DialerFragment,
    private val dialog: AlertDialog,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val touched = userTouchedList.element
        // Clearing the flag right away means each touch allows at most one reload.
        userTouchedList.element = false
        // Selections arriving while the flag is false only record their position, so a later user
        // pick of that same entry does not reload.
        if (!touched) { lastHandledPosition.element = position; return }
        // Example: last handled 2, user picks 2 again, nothing happens. User picks 4, the stored
        // position becomes 4 and requirements load for index 4.
        if (position == lastHandledPosition.element) return
        lastHandledPosition.element = position
        PhoneRegistrationFlow.loadRequirementsFor(
            countries, errorText, progress, spinner, fragment, dialog, position
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
