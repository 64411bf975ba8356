package com.dravelix.app.ui.sharedlist

import android.widget.CheckBox
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.dravelix.app.network.AddSharedListResponseRequest
import com.dravelix.app.network.SetSharedListItemCheckedRequest

/**
 * Sends the response and the checked state as separate steps. The dialog closes if every step that
 * ran succeeded or if the response was added, and the check step runs even when the add step failed.
 */
internal suspend fun SharedListFlow.submitAddResponse(
    hasResponseContent: Boolean,
    checkedChanged: Boolean,
    dialog: AlertDialog,
    onAdded: () -> Unit,
    itemId: String,
    text: String,
    value: Double?,
    unit: String,
    checkedBox: CheckBox,
) {
    // A step that is skipped counts as successful.
    var addOk = true
    if (hasResponseContent) {
        // A thrown exception and a non-success response both count as failure.
        addOk = runCatching {
            api.addSharedListResponse(
                itemId,
                AddSharedListResponseRequest(
                    text = text,
                    amountValue = value,
                    amountUnit = unit,
                    photoUrl = pendingPhotoUrl,
                    videoUrl = pendingVideoUrl,
                    false,
                ),
            )
        }.getOrNull()?.isSuccessful == true
    }
    var checkOk = true
    if (checkedChanged) {
        checkOk = runCatching {
            api.setSharedListItemChecked(
                itemId,
                SetSharedListItemCheckedRequest(checked = checkedBox.isChecked),
            )
        }.getOrNull()?.isSuccessful == true
    }
    // The calls suspend, so the fragment may be gone by now. Then no UI work is done, not even the
    // error toast.
    if (!hostFragment.isAdded) return
    if (addOk && checkOk) {
        dialog.dismiss()
        onAdded()
    } else if (addOk && hasResponseContent) {
        dialog.dismiss()
        onAdded()
        Toast.makeText(context, "Response added, but the checked state could not be saved", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "Could not add the response", Toast.LENGTH_SHORT).show()
    }
}
