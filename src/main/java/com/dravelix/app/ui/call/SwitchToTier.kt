/*
 * Switches the call to another media tier as the non-offering side, unless the call can no longer
 * proceed.
 */
package com.dravelix.app.ui.call

import com.dravelix.app.transport.MediaTierId

// ---- Public API: Tier switching ----

    fun CallScreenFragment.switchToTier(tier: MediaTierId) {
        // Ignored once detached or after the call reached a terminal state.
        if (!isAdded || terminalStateReached) return
        performProtocolSwitch(tier, asOfferer = false)
    }
