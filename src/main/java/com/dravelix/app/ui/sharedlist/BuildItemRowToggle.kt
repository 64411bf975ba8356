/*
 * Sends a row's checkbox state to the server and, if the request throws or is not successful while
 * the fragment is still attached, reverts and redraws the checkbox.
 */
package com.dravelix.app.ui.sharedlist

import android.widget.TextView
import com.dravelix.app.network.SetSharedListItemCheckedRequest
import com.dravelix.app.network.SharedListItem
import kotlin.jvm.internal.Ref

internal suspend fun buildItemRowToggle(flow: SharedListFlow, ref: Ref.BooleanRef, checkboxView: TextView, item: SharedListItem) {
    val newChecked = ref.element
    val response = runCatching {
        flow.api.setSharedListItemChecked(
            item.id,
            SetSharedListItemCheckedRequest(newChecked),
        )
    }.getOrNull()
    // Roll the checkbox back when the server did not accept the change
    if (flow.hostFragment.isAdded &&
        (response == null || !response.isSuccessful)
    ) {
        // ref already holds the requested state, so inverting it restores the previous one, and
        // the glyph, text size and colour are then redrawn from it.
        ref.element = !ref.element
        checkboxView.text = if (ref.element) "☑" else "☐"
        checkboxView.textSize = if (ref.element) 28f else 22f
        checkboxView.setTextColor(flow.buildItemRowCheckedColor(ref))
    }
}
