/*
 * Joins or leaves a circle depending on the switch. A checked switch calls rejoinCircle, and an
 * unchecked one calls leaveCircle. Success redraws circles on home, while failure or an exception
 * shows a toast naming the attempted action and restores the switch.
 */
package com.dravelix.app.ui.users

import android.widget.Switch
import android.widget.Toast
import com.dravelix.app.network.Circle

internal suspend fun UsersFragment.updateCircleAccess(
    isChecked: Boolean,
    circle: Circle,
    circleSwitch: Switch
) {
    try {
        val response = if (isChecked) api.rejoinCircle(circle.id) else api.leaveCircle(circle.id)
        if (response.isSuccessful) {
            renderCirclesOnHome()
        } else {
            // The message follows the attempted action: isChecked false means a leave was tried,
            // so the leave message is shown.
            val message = if (isChecked) {
                "Could not rejoin the Circle"
            } else {
                "Could not leave the Circle"
            }
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            circleSwitch.isChecked = !isChecked
        }
    } catch (e: Exception) {
        val message = if (isChecked) {
            "Could not rejoin the Circle"
        } else {
            "Could not leave the Circle"
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        // An exception gets the same action-specific message and switch rollback as a failed
        // response.
        circleSwitch.isChecked = !isChecked
    }
}
