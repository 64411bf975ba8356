/*
 * Starts speech capture for fast translation: it first ensures translation is started, then reuses
 * or creates the fragment's recognizer and starts it in fastOwnIso. Partial and final text go to
 * showLive, and a final result during an active call is sent through sendFastTextDelayed. Each
 * failure path resets listening and repaints the button idle.
 */
package com.dravelix.app.ui.dialer

import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal suspend fun startFastSpeech(
    fragment: PstnCallScreenFragment,
    ensureEngine: (String) -> PstnTranslationAudioEngine?,
    fastBusy: Ref.BooleanRef,
    button: Button,
    button1: Button,
    repaint: () -> Unit,
    showLive: (String) -> Unit,
) {
    // On failure, listening is reset and the button is repainted idle; the toast is guarded by
    // isAdded because requireContext throws once the fragment is detached.
    if (!ensureStarted(fragment, ensureEngine, fastBusy, button, button1, repaint)) {
        fragment.fastListening = false
        fragment.paint(button1, fastBusy, null)
        if (fragment.isAdded) Toast.makeText(fragment.requireContext(), notReadyMessage(fragment), Toast.LENGTH_LONG).show()
        return
    }
    fragment.fastSubMode = 1
    val recognizer = fragment.fastRecognizer
        ?: PstnFastSpeechInput(fragment.requireContext()).also { fragment.fastRecognizer = it }
    val started = recognizer.start(
        preferredLanguage = fragment.fastOwnIso,
        onPartial = { line -> if (fragment._binding != null) showLive(line) },
        onFinal = { text ->
            fragment.fastListening = false
            fragment.paint(button1, fastBusy, "#1B4D1E")
            if (fragment._binding != null) showLive(text)
            if (fragment.provider?.currentPstnCallId() != null) {
                // Launched in the view lifecycle scope, so the send and its delayed repaint stop
                // if the view is destroyed.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    sendFastTextDelayed(text, fragment, ensureEngine, fastBusy, button, button1, repaint)
                }
            }
        },
        onError = {
            fragment.fastListening = false
            if (fragment._binding != null) fragment.paint(button1, fastBusy, null)
        },
    )
    // Release at once if the hold was already let go.
    if (started && !fragment.fastHeld) recognizer.release()
    if (!started) {
        fragment.fastListening = false
        fragment.paint(button1, fastBusy, null)
        if (fragment.isAdded) Toast.makeText(fragment.requireContext(), "Speech recognition is not available", Toast.LENGTH_SHORT).show()
    }
}
