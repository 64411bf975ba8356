/*
 * One-shot binding callback that pushes the subtitles on/off flag to GroupVoiceForegroundService,
 * unbinds itself, and then clears the shared reference that the caller holds to it.
 */
package com.dravelix.app.ui.circle

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.dravelix.app.service.GroupVoiceForegroundService
import kotlin.jvm.internal.Ref

/** Sends subtitles push state (on/off) to [GroupVoiceForegroundService]. */
class SubtitlesServiceConnection(
    private val isChecked: Boolean,
    private val subtitlesPushConnection: Ref.ObjectRef<ServiceConnection?>,
    private val fragment: CircleChatFragment,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        (binder as? GroupVoiceForegroundService.LocalBinder)?.service?.setSubtitlesEnabled(isChecked)
        runCatching { fragment.requireContext().unbindService(this) }
        // This line runs even when unbinding threw, because runCatching swallows the error, so the
        // caller's handle is cleared either way.
        subtitlesPushConnection.element = null
    }
    override fun onServiceDisconnected(name: ComponentName?) {}
}
