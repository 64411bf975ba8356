/*
 * Sends the create-circle request with the trimmed comment and invitees. Once the fragment is
 * confirmed still added, it hides the progress bar, then dismisses the dialog and calls onCreated,
 * opens the upgrade prompt on HTTP 402, or toasts an error.
 */
package com.dravelix.app.ui.circle

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.core.view.isVisible
import com.dravelix.app.billing.PremiumUpgradeDialog
import com.dravelix.app.network.CreateCircleRequest

// Send the createCircle call and read the outcome.
internal suspend fun sendCreateCircle(
    ui: CircleUi,
    progress: ProgressBar,
    dialog: AlertDialog,
    selected: LinkedHashSet<String>,
    onCreated: () -> Unit,
    saveButton: Button,
    name: String,
    commentInput: EditText,
) {
    val comment = commentInput.text?.toString()?.trim()
    // Any thrown exception becomes null, so a failed call lands in the generic error branch.
    val res = runCatching {
        ui.api.createCircle(CreateCircleRequest(name, comment, selected.toList()))
    }.getOrNull()
    // All UI updates are skipped if the fragment was removed while the call was suspended.
    if (!ui.fragment.isAdded) return
    progress.isVisible = false

    when {
        res != null && res.isSuccessful -> {
            dialog.dismiss()
            ui.toast(
                if (selected.isEmpty()) "Circle created"
                else "Circle created - ${selected.size} invitation(s) sent",
            )
            onCreated()
        }
        res != null && res.code() == 402 -> {
            saveButton.isVisible = true
            PremiumUpgradeDialog.show(ui.fragment, "group_circle_limit")
        }
        else -> {
            saveButton.isVisible = true
            // Error body text is cut to 120 characters; with no response, the fixed message is
            // shown.
            val msg = res?.errorBody()?.string()?.take(120) ?: "Could not create the Circle"
            ui.toast(msg)
        }
    }
}
