/*
 * Reports to the API that translation audio is enabled for a call, ignoring any exception the
 * request throws.
 */
package com.dravelix.app.ui.dialer

import com.dravelix.app.network.PstnTranslationStartRequest

internal suspend fun PstnCallScreenFragment.markPstnAudioEnabled(pstnCallId: String) {
    runCatching {
        api.markPstnTranslationAudioEnabled(PstnTranslationStartRequest(pstnCallId = pstnCallId))
    }
}
