package com.dravelix.app.ui.dialer

import com.dravelix.app.domain.PstnTranslationAudioEngine

/**
 * Returns startFastOnce's result unchanged.
 */
private suspend fun ensureStartedJob(
    fragment: PstnCallScreenFragment,
    ensureEngine: (String) -> PstnTranslationAudioEngine,
): Boolean = startFastOnce(fragment, ensureEngine)
