package com.dravelix.app.ui.dialer

import com.dravelix.app.network.PstnTranslationStartRequest

internal suspend fun PstnCallScreenFragment.stopPstnOutgoingTranslation(pstnCallId: String) {
    // Any failure is swallowed, so the caller cannot tell whether outgoing translation stopped.
    runCatching {
        api.stopPstnOutgoingTranslation(PstnTranslationStartRequest(pstnCallId = pstnCallId))
    }
}
