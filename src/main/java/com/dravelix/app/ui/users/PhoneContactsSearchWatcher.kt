/*
 * Re-filters the contact rows whenever the search text changes and updates the empty text view.
 * Only the after-change callback does any work.
 */
package com.dravelix.app.ui.users

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import kotlin.Pair

internal class PhoneContactsSearchWatcher(
    private val rowsByContact: List<Pair<View, UsersFragment.PhoneContact>>,
    private val emptyText: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // Null text is filtered as an empty query.
        applySearchFilter(rowsByContact, emptyText, s?.toString().orEmpty())
    }
}
