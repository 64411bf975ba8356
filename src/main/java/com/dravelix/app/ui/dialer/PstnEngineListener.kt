/*
 * Passes translation-engine callbacks to the call-screen fragment. Text callbacks for subtitles,
 * chat messages and other parties' lines run on the activity's UI thread, and only while the
 * fragment is attached. Line-voice and recovery work is posted to the fragment's lineHandler.
 * onDisconnected does both: it queues line and recovery work, then clears the translation flags
 * and the engine reference and resets the toggles and timers.
 */
package com.dravelix.app.ui.dialer

import android.content.res.ColorStateList
import android.util.Log
import com.dravelix.app.domain.PstnTranslationAudioListener

/**
 * Callbacks of the PSTN translation engine for the call screen. UI work is posted to
 * the fragment's `lineHandler` or run on the activity's UI thread.
 */
internal class PstnEngineListener(
    private val fragment: PstnCallScreenFragment,
    private val activeGreen: ColorStateList?,
    private val lowBalanceGray: ColorStateList?,
) : PstnTranslationAudioListener {
    override fun onSubtitle(text: String) {
        with(fragment) {
            // After detach, requireActivity would throw.
            if (!isAdded) return
            requireActivity().runOnUiThread { addOrUpdateLiveBubble(text) }
        }
    }

    override fun onChatMessage(text: String) {
        with(fragment) {
            if (!isAdded) return
            requireActivity().runOnUiThread { finishLiveBubble(text) }
        }
    }

    override fun onLineTranslation(on: Boolean) {
        // Log only on change.
        with(fragment) {
            if (on != lineWordOn) {
                lineWordOn = on
                fl("server: translation ${if (on) "sounds on the line" else "finished on the line"}")
            }
            // Line voice is switched only in fast-translation mode, but lineWordOn is tracked
            // either way.
            if (fastTranslationOn) {
                lineHandler.post { setLineVoiceOff(on) }
            }
        }
    }

    /**
     * Another party's line: the original text and, once available, its translation.
     */
    override fun onPeerLine(
        id: String,
        label: String,
        original: String,
        translation: String?,
        isFinal: Boolean,
    ) {
        with(fragment) {
            // Only final lines are logged, each side cut to 40 characters.
            if (isFinal) {
                fl(
                    "other party's line $id: ${original.take(40)} -> ${translation?.take(40) ?: "(translation not yet)"}"
                )
            }
            // The log above is written even when detached; only the UI update is skipped.
            if (!isAdded) return
            requireActivity().runOnUiThread {
                showPeerLine(id, label, original, translation, isFinal)
            }
        }
    }

    override fun onError(message: String) {
        Log.w("PstnTranslation", "error: $message")
    }

    /** Audio socket reconnected mid-call: let fast translation recover if it is running. */
    override fun onReconnected() {
        with(fragment) {
            lineHandler.post {
                // Checked when the handler runs, not when posted, so a call that ended meanwhile
                // is not recovered.
                if (fastTranslationOn && fastStarted && !terminalReached) {
                    fastRecover?.invoke("audio socket reconnected")
                }
            }
        }
    }

    /** Audio socket gave up reconnecting: reset translation state and the toggles. */
    override fun onDisconnected() {
        Log.w("PstnTranslation", "onDisconnected fired - resetting pstnAudioOn/pstnTranslationOn to false")
        // Posted before the recovery check, so the handler runs setLineVoiceOff(false) first.
        fragment.lineHandler.post { fragment.setLineVoiceOff(false) }
        fragment.lineHandler.post {
            if (fragment.fastTranslationOn && fragment.fastStarted && !fragment.terminalReached) {
                fragment.fastRecover?.invoke("audio socket gave up")
            }
        }
        // Both handler posts above are queued even when the fragment is detached.
        if (!fragment.isAdded) return
        fragment.requireActivity().runOnUiThread {
            // Flags and the engine reference are cleared without a view; toggles and timers are
            // reset only while the binding exists.
            fragment.pstnTranslationOn = false
            fragment.pstnAudioOn = false
            fragment.pstnTranslationEngine = null
            if (fragment._binding != null) {
                // pstnOutgoingOn is set false before refreshModeToggles so the repaint reads the
                // cleared state.
                fragment.syncToggle(activeGreen, lowBalanceGray, fragment.binding.pstnTranslateToggle, false)
                fragment.pstnOutgoingOn = false
                fragment.refreshModeToggles(activeGreen, lowBalanceGray)
                fragment.stopTranslationTimer()
                fragment.stopOutgoingTimer()
            }
        }
    }
}
