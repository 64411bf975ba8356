package com.dravelix.app.ui.dialer

import android.widget.Button
import com.dravelix.app.domain.PstnTranslationAudioEngine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Sends the recognized text, then repaints the speak button as idle after a short
 * pause unless listening has started again or the view is gone.
 */
internal suspend fun sendFastTextDelayed(
    text: String,
    fragment: PstnCallScreenFragment,
    ensureEngine: (String) -> PstnTranslationAudioEngine?,
    fastBusy: Ref.BooleanRef,
    button: Button,
    button1: Button,
    repaint: () -> Unit) {
    sendFastText(fragment, ensureEngine, fastBusy, button, button1, repaint, text)
    // Keeps the colour painted on the final result visible for 400 ms.
    delay(400)
    // Skips the reset if a new listen started during the pause.
    if (!fragment.fastListening && fragment._binding != null) fragment.paint(button1, fastBusy, null)
}
