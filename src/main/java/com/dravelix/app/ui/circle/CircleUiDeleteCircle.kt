/*
 * Suspend block that deletes a Circle, toasts the result, and only on success dismisses the dialog
 * and calls onChanged.
 */
package com.dravelix.app.ui.circle

import android.app.AlertDialog
import com.dravelix.app.network.Circle
import kotlinx.coroutines.CoroutineScope

internal class CircleUiDeleteCircle(private val ui: CircleUi, private val dialog: AlertDialog, private val onChanged: () -> Unit, private val circle: Circle) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Exceptions become null here, so a thrown call and an unsuccessful response take the same
        // failure path.
        val response = runCatching { ui.api.deleteCircle(circle.id) }.getOrNull()
        val success = response?.isSuccessful == true
        ui.toast(if (success) "Circle deleted" else "Could not delete the Circle")
        if (success) {
            dialog.dismiss()
            onChanged()
        }
    }
}
