/*
 * Sends the switch state as vibrateOnCall in a ringtone settings request, discarding both the
 * response and any exception.
 */
package com.dravelix.app.ui.account

import com.dravelix.app.network.RingtoneSettingsRequest

private suspend fun updateRingtoneEnabled(fragment: AccountSettingsFragment, checked: Boolean) {
    runCatching {
        fragment.api.updateRingtoneSettings(RingtoneSettingsRequest(vibrateOnCall = checked))
    }
}
