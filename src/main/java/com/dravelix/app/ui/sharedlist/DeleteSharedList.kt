/*
 * Deletes a shared list by id; on success the dialog closes and onCardDeleted runs, otherwise an
 * error toast shows.
 */
package com.dravelix.app.ui.sharedlist

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

internal suspend fun SharedListFlow.deleteSharedList(dialog: AlertDialog, listId: String) {
    // A thrown error becomes null and is reported like a failed response.
    val response = runCatching { api.deleteSharedList(listId) }.getOrNull()
    if (!hostFragment.isAdded) return
    if (response != null && response.isSuccessful) {
        dialog.dismiss()
        Toast.makeText(context, "Card deleted", Toast.LENGTH_SHORT).show()
        onCardDeleted()
    } else {
        Toast.makeText(context, "Could not delete the card", Toast.LENGTH_SHORT).show()
    }
}
