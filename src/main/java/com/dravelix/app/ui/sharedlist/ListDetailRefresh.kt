/*
 * Reloads the list detail only while the host fragment is attached and the dialog is still
 * showing.
 */
package com.dravelix.app.ui.sharedlist

import android.view.View

import androidx.appcompat.app.AlertDialog

internal fun SharedListFlow.refreshListDetail(dialog: AlertDialog, view: View?, listId: String) {
    if (hostFragment.isAdded && dialog.isShowing) {
        reloadListDetail(view!!, listId)
    }
}
