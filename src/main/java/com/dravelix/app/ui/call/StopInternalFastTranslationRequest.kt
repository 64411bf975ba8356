/*
 * Sends the stop request for callId, and runCatching drops any exception it throws.
 */
package com.dravelix.app.ui.call

internal suspend fun CallScreenFragment.stopInternalFastTranslationRequest() {
    runCatching { api.stopInternalFastTranslation(callId) }
}
