/*
 * Switches the server lamp between its green and red drawables, and does nothing once the fragment
 * is detached or its view binding is released.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.R

internal suspend fun CallScreenFragment.updateServerLamp(connected: Boolean) {
    if (!isAdded || _binding == null) return
    binding.serverLampIndicator.setBackgroundResource(
        if (connected) R.drawable.server_lamp_green else R.drawable.server_lamp_red
    )
}
