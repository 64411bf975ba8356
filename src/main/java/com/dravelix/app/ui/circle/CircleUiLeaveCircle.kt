/*
 * Suspend block that permanently leaves a Circle, toasts the outcome with the Circle's name, and
 * only after success dismisses the dialog and calls onChanged.
 */
package com.dravelix.app.ui.circle

import android.app.AlertDialog
import com.dravelix.app.network.Circle
import kotlinx.coroutines.CoroutineScope

internal class CircleUiLeaveCircle(private val ui: CircleUi, private val circle: Circle, private val dialog: AlertDialog, private val onChanged: () -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val response = runCatching { ui.api.leaveCirclePermanently(circle.id) }.getOrNull()
        val success = response?.isSuccessful == true
        ui.toast(if (success) "You left ${circle.name}" else "Could not leave the Circle")
        // On failure the dialog stays open and onChanged is not called.
        if (success) {
            dialog.dismiss()
            onChanged()
        }
    }
}
