/*
 * Sends the seek bar progress as ringtoneVolumePercent in a ringtone settings request, discarding
 * both the response and any exception.
 */
package com.dravelix.app.ui.account

import com.dravelix.app.network.RingtoneSettingsRequest

private suspend fun updateRingtoneVolume(fragment: AccountSettingsFragment, progress: Int) {
    runCatching {
        fragment.api.updateRingtoneSettings(RingtoneSettingsRequest(ringtoneVolumePercent = progress))
    }
}
