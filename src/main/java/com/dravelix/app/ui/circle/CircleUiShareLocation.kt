/*
 * Suspend block that sends the new location-sharing value for a Circle, calling onChanged on
 * success and otherwise setting the switch back and showing a toast.
 */
package com.dravelix.app.ui.circle

import android.widget.Switch
import com.dravelix.app.network.Circle
import com.dravelix.app.network.CircleShareLocationRequest
import kotlinx.coroutines.CoroutineScope

internal class CircleUiShareLocation(private val shareSwitch: Switch, private val checked: Boolean, private val ui: CircleUi, private val onChanged: () -> Unit, private val circle: Circle) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val response = runCatching { ui.api.setCircleShareLocation(circle.id, CircleShareLocationRequest(checked)) }.getOrNull()
        if (response?.isSuccessful == true) onChanged() else {
            // Sets the switch to the opposite of the requested value, which is its state before
            // the user's change.
            shareSwitch.isChecked = !checked
            ui.toast("Could not change location sharing")
        }
    }
}
