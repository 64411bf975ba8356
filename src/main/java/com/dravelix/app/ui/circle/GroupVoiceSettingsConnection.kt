/*
 * Pushes the noise suppression setting to the group voice service once bound, then releases the
 * binding and clears the shared reference.
 */
package com.dravelix.app.ui.circle

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.dravelix.app.service.GroupVoiceForegroundService
import kotlin.jvm.internal.Ref

// One-shot binding: pushes the setting to the running service, then unbinds itself
internal class GroupVoiceSettingsConnection(
    private val enabled: Boolean,
    private val connectionRef: Ref.ObjectRef<ServiceConnection?>,
    private val fragment: CircleChatFragment
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        (service as? GroupVoiceForegroundService.LocalBinder)?.service?.setNoiseSuppressionEnabled(enabled)
        // Failures here, such as a detached fragment making requireContext throw, are swallowed so
        // the reference still gets cleared.
        runCatching { fragment.requireContext().unbindService(this) }
        connectionRef.element = null
    }

    override fun onServiceDisconnected(name: ComponentName?) = Unit
}
