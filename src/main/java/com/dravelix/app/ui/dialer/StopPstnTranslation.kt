/*
 * Asks the API to stop translation for a PSTN call; failures are ignored.
 */
package com.dravelix.app.ui.dialer

import com.dravelix.app.network.PstnTranslationStartRequest

suspend fun PstnCallScreenFragment.stopPstnTranslation(pstnCallId: String) {
    runCatching { api.stopPstnTranslation(PstnTranslationStartRequest(pstnCallId)) }
}
