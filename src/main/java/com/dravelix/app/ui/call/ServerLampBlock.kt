/*
 * Shows the server lamp green when connected and red otherwise, but only while the fragment is
 * added and its view binding exists.
 */
package com.dravelix.app.ui.call

internal class ServerLampBlock(
    private val fragment: VideoCallScreenFragment,
    private val connected: Boolean
) {
    fun run() {
        if (!fragment.isAdded || fragment._binding == null) return
        val color = if (connected) com.dravelix.app.R.drawable.server_lamp_green else com.dravelix.app.R.drawable.server_lamp_red
        fragment.binding.videoServerLampIndicator.setBackgroundResource(color)
    }
}
