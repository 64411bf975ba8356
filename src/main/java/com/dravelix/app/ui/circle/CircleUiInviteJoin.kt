/*
 * Suspend block that accepts a Circle invitation by its circleId, then toasts and calls onChanged,
 * or on failure unchecks the approve switch.
 */
package com.dravelix.app.ui.circle

import android.widget.Switch
import com.dravelix.app.network.CircleInvitation
import kotlinx.coroutines.CoroutineScope

internal class CircleUiInviteJoin(private val ui: CircleUi, private val invitation: CircleInvitation, private val onChanged: () -> Unit, private val approve: Switch) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val response = runCatching { ui.api.acceptCircleInvitation(invitation.circleId) }.getOrNull()
        if (response?.isSuccessful == true) {
            ui.toast("Joined ${invitation.name}")
            onChanged()
        } else {
            // Undoes the user's toggle so the switch shows the Circle as not joined.
            approve.isChecked = false
            ui.toast("Could not join the Circle")
        }
    }
}
