/*
 * Asks the API to stop outgoing translation for a PSTN call and discards any failure.
 */
package com.dravelix.app.ui.dialer

import com.dravelix.app.network.PstnTranslationStartRequest

suspend fun PstnCallScreenFragment.stopPstnOutgoingTranslation(pstnCallId: String) {
    runCatching { api.stopPstnOutgoingTranslation(PstnTranslationStartRequest(pstnCallId)) }
}
