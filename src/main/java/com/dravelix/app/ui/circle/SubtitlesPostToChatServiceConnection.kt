/*
 * One-shot binding callback that hands the post-to-chat subtitles flag to
 * GroupVoiceForegroundService and then unbinds itself.
 */
package com.dravelix.app.ui.circle

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.dravelix.app.service.GroupVoiceForegroundService

/** Sends subtitles post-to-chat state to [GroupVoiceForegroundService]. */
class SubtitlesPostToChatServiceConnection(
    private val isChecked: Boolean,
    private val fragment: CircleChatFragment,
) : ServiceConnection {
    /**
     * A binder of any other type is ignored, but the connection still unbinds.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        (binder as? GroupVoiceForegroundService.LocalBinder)?.service?.setSubtitlesPostToChatEnabled(isChecked)
        // runCatching absorbs the throw from requireContext or unbindService, for example when the
        // fragment is detached.
        runCatching { fragment.requireContext().unbindService(this) }
    }
    override fun onServiceDisconnected(name: ComponentName?) {}
}
