/*
 * Posts a new item, with any pending photo and video URLs, to the shared list; on success it
 * closes the dialog and calls onAdded, otherwise it shows a toast.
 */
package com.dravelix.app.ui.sharedlist

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dravelix.app.network.AddSharedListItemRequest

internal suspend fun showAddItemDialogSubmit(flow: SharedListFlow, dialog: AlertDialog, onAdded: () -> Unit, listId: String, text: String, additional: String, value: Double?, unit: String) {
    val response = runCatching {
        flow.api.addSharedListItem(
            listId,
            AddSharedListItemRequest(
                text,
                additional,
                value,
                unit,
                flow.pendingPhotoUrl,
                flow.pendingVideoUrl,
            ),
        )
    }.getOrNull()
    // Skips all UI work if the fragment was detached while the request was in flight.
    if (!flow.hostFragment.isAdded) return
    if (response != null && response.isSuccessful) {
        dialog.dismiss()
        onAdded()
    } else {
        Toast.makeText(flow.context, "Could not add the item", Toast.LENGTH_SHORT).show()
    }
}
