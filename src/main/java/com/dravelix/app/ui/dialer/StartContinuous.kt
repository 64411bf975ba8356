/*
 * Starts continuous speech recognition for the call screen, but only after ensureStarted succeeds,
 * and routes the recognizer's callbacks to the fragment's UI and to sendFastText. Partial and
 * final phrases are shown through showLive. Final phrases are also sent while a PSTN call id
 * exists. The flags continuousStarting and continuousCancel are shared with stopContinuous, so a
 * cancel requested during startup is honoured once the recognizer is running.
 */
package com.dravelix.app.ui.dialer

import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/*
 * Starts continuous speech input. The command block is ALWAYS released
 * 400 ms after this finishes, on every outcome: success, the later-cancel,
 * and any throw in between, so the button cannot end up permanently dead.
 */
internal suspend fun PstnCallScreenFragment.startContinuous(
    ensureEngine: (String) -> PstnTranslationAudioEngine?,
    fastBusy: Ref.BooleanRef,
    lineVoiceTray: Button,
    lineTextComposer: Button,
    repaint: () -> Unit,
    showLive: (String) -> Unit,
    commandBusy: Ref.BooleanRef,
) {
        try {
            // When ensureStarted returns false, no recognizer is created and a not-ready message
            // is shown instead.
            if (!ensureStarted(
                    this,
                    ensureEngine,
                    fastBusy,
                    lineVoiceTray,
                    lineTextComposer,
                    repaint,
                )
            ) {
                continuousStarting = false
                // The isAdded check is needed because requireContext throws when the fragment is
                // not attached.
                if (isAdded) Toast.makeText(requireContext(), notReadyMessage(this), Toast.LENGTH_LONG).show()
                return
            }
            val cont =
                FastContinuousSpeechInput(requireContext(), FastContinuousSpeechInput.PieceCutting())
            val started =
                cont.start(
                    preferredLanguage = fastOwnIso,
                    onPartial = { live -> if (_binding != null) showLive(live) },
                    onPhrase = { pieceText ->
                        if (_binding != null) showLive(pieceText)
                        // Route the piece only while a call is active; otherwise
                        // it is only shown.
                        if (provider?.currentPstnCallId() != null) {
                            // Each final phrase launches its own coroutine in the view lifecycle
                            // scope, so sending ends with the view rather than blocking the
                            // recognizer callback.
                            viewLifecycleOwner.lifecycleScope.launch {
                                sendFastText(
                                    this@startContinuous,
                                    ensureEngine,
                                    fastBusy,
                                    lineVoiceTray,
                                    lineTextComposer,
                                    repaint,
                                    pieceText,
                                )
                            }
                        }
                    },
                    onTrouble = {
                        if (isAdded) {
                            Toast.makeText(
                                requireContext(),
                                "Speech recognition is not responding - still trying",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    },
                )
            // This is cleared before the started check, so both the unavailable path and the
            // success path see startup as finished.
            continuousStarting = false
            if (!started) {
                if (isAdded) {
                    Toast.makeText(requireContext(), "Speech recognition is not available", Toast.LENGTH_SHORT).show()
                }
                return
            }
            // The recognizer is stored only after a successful start, which lets stopContinuous
            // find it.
            fastContinuous = cont
            // Continuous sub-mode.
            fastSubMode = 2
            // A cancel was requested while starting: stop right away.
            if (continuousCancel) {
                // The flag is reset before stopping, so the next start is not cancelled
                // immediately by a stale request.
                continuousCancel = false
                stopContinuous(this, lineVoiceTray, fastBusy)
                return
            }
            // The button is repainted only while the view binding still exists.
            if (_binding != null) paintButton2(lineVoiceTray, fastBusy, true)
        } finally {
            // This repeats the earlier clear so that early returns and exceptions also leave the
            // flag false.
            continuousStarting = false
            lineHandler.postDelayed(
                { setCommandBusy(lineVoiceTray, lineTextComposer, repaint, fastBusy, commandBusy, false) },
                400L,
            )
        }
}
