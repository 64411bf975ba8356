/*
 * Delegates to the fragment's startFastOnce with the given engine supplier and returns its Boolean
 * result.
 */
package com.dravelix.app.ui.dialer

import com.dravelix.app.domain.PstnTranslationAudioEngine

internal suspend fun ensureStartedJob(
    fragment: PstnCallScreenFragment,
    ensureEngine: (String) -> PstnTranslationAudioEngine?,
): Boolean = fragment.startFastOnce(ensureEngine)
