/*
 * Stops internal fast translation for callId through api and discards any failure.
 */
package com.dravelix.app.ui.call

internal suspend fun CallScreenFragment.stopInternalFastTranslationOnRelease() {
    runCatching { api.stopInternalFastTranslation(callId) }
}
