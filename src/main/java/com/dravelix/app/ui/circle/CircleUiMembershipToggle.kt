package com.dravelix.app.ui.circle

import android.widget.LinearLayout
import android.widget.Switch
import com.dravelix.app.network.AddCircleMembersRequest
import com.dravelix.app.network.Circle
import com.dravelix.app.network.FindFriendCandidate
import kotlinx.coroutines.CoroutineScope

// Adds or removes the friend depending on the new switch state.
internal class CircleUiMembershipToggle(private val checked: Boolean, private val ui: CircleUi, private val friend: FindFriendCandidate, private val circle: Circle, private val container: LinearLayout, private val onChanged: () -> Unit, private val toggle: Switch) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val response = runCatching {
            if (checked) ui.api.addCircleMembers(circle.id, AddCircleMembersRequest(listOf(friend.id)))
            else ui.api.removeCircleMember(circle.id, friend.id)
        }.getOrNull()
        val success = response?.isSuccessful == true
        // The fragment may have been detached during the call; return without touching views or
        // showing a toast.
        if (!ui.fragment.isAdded) return
        if (success) {
            ui.toast("${friend.displayLabel}${if (checked) " invited" else " removed"}")
            // Rebuilds the switches so they show the changed membership.
            ui.renderMembershipSwitches(circle, container, onChanged)
            onChanged()
        } else {
            toggle.isEnabled = true
            // Puts the switch back to its state before the user flipped it. The listener is
            // detached first, so flipping it back does not send the opposite change.
            toggle.setOnCheckedChangeListener(null)
            toggle.isChecked = !checked
            // Rebuilds the switches so each one has its listener attached again.
            ui.renderMembershipSwitches(circle, container, onChanged)
            ui.toast("Could not change membership")
        }
    }
}
