package com.dravelix.app.ui.call

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.TranslationAudioEngine
import com.dravelix.app.domain.WebRtcMicTap
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioEngine
import com.dravelix.app.network.CallSession
import com.dravelix.app.network.TranslationToggleRequest
import com.dravelix.app.ui.common.BalanceGate
import com.dravelix.app.ui.common.LanguagePickerDialog
import kotlinx.coroutines.launch

// This file shows one part of the CallScreenFragment class: the code that
// requests, applies and reverts translation mode, and keeps the translation
// audio engines in step with the call. Members used here but declared in
// other parts of the class:
//   val api: ApiService
//   fun renderTranslationControls(call: CallSession)
//   private fun startTranslationAudio()
//   private fun stopTranslationAudio()
//   private fun syncTranslationButtonState()
//   private fun updateTranslationVolumeUi()
//   private fun applyOutgoingOriginalMute()
//   private fun applyTranslationDefaultVolumes()
class CallScreenFragment : DialogFragment() {

    // === Properties ===
    var callId: String = ""

    var audioCallEngine: AudioCallEngine? = null

    var httpPollingAudioEngine: HttpPollingAudioEngine? = null

    var tlsTcpAudioEngine: TlsTcpAudioEngine? = null

    var translationAudioActive = false

    private var torOnlyCallBound = false

    private var torAudioEngine: TorAudioEngine? = null

    private var translationAudioEngine: TranslationAudioEngine? = null

    private var translationOn = false

    private var peerTranslationMode = 0

    private var translationMode = 0

    private var originalBaseGain = 1.0

    var originalDucked = false

    private fun requestTranslationMode(mode: Int) {
        // The language and balance checks run only when going from off to on; switching between
        // nonzero modes or turning off goes straight to setTranslationMode.
        if (mode > 0 && translationMode == 0) {
            // Before turning translation on, make sure a target language is set. If the user has not
            // picked one yet, prompt for it here.
            viewLifecycleOwner.lifecycleScope.launch {
                val hasLang = try {
                    val r = api.getProfile()
                    // A failed request or thrown error counts as no language, so the picker is
                    // shown rather than skipping the check.
                    if (r.isSuccessful) !r.body()?.languageCode.isNullOrBlank() else false
                } catch (_: Throwable) {
                    false
                }
                val proceed: () -> Unit = {
                    BalanceGate.checkMinimum(requireContext(), viewLifecycleOwner.lifecycleScope, api, 200L, "Translation needs a balance of at least $2.") {
                        setTranslationMode(mode)
                    }
                }
                // The profile request may finish after the fragment is detached, and
                // requireContext would then throw.
                if (!isAdded) return@launch
                if (hasLang) proceed() else LanguagePickerDialog.show(requireContext(), viewLifecycleOwner.lifecycleScope, api, onChosen = { viewLifecycleOwner.lifecycleScope.launch { proceed() } }, onCancel = { if (isAdded) Toast.makeText(requireContext(), "Choose a language to start translation", Toast.LENGTH_SHORT).show() })
            }
            return
        }
        setTranslationMode(mode)
    }

    private fun setTranslationMode(mode: Int) {
        // Captured before the optimistic update so a failed request can restore it.
        val previousMode = translationMode
        translationMode = mode
        translationOn = mode > 0
        // Local state and UI change at once, before the server answers; the response then drives
        // the controls and the audio engines.
        if (mode > 0) {
            applyTranslationDefaultVolumes()
        } else {
            updateTranslationVolumeUi()
        }
        syncTranslationButtonState()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = api.setTranslationEnabled(callId, TranslationToggleRequest(mode = mode))
                if (resp.isSuccessful) {
                    resp.body()?.let {
                        renderTranslationControls(it)
                        syncTranslationAudioState(it)
                    }
                } else {
                    // Reverts only while attached, since the toast needs a context.
                    if (isAdded) {
                        revertTranslationMode(previousMode)
                        Toast.makeText(requireContext(), "Could not update translation", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (isAdded) {
                    revertTranslationMode(previousMode)
                    Toast.makeText(requireContext(), "Translation toggle error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Repeats the local steps of setTranslationMode without calling the server.
     */
    private fun revertTranslationMode(previousMode: Int) {
        translationMode = previousMode
        translationOn = previousMode > 0
        if (previousMode > 0) {
            applyTranslationDefaultVolumes()
        } else {
            updateTranslationVolumeUi()
        }
        syncTranslationButtonState()
    }

    fun syncTranslationAudioState(call: CallSession) {
        val shouldRun = call.status == "accepted" && call.translationEnabled
        // Returns early when the audio state already matches, so repeated call snapshots never
        // restart a running translation engine.
        if (shouldRun == translationAudioActive) return
        if (shouldRun) {
            // Checked before translationAudioActive is set, so a Tor call leaves the flag false
            // and local state is reset instead.
            if (torAudioEngine != null || torOnlyCallBound) {
                rejectTranslationOnTor()
                return
            }
            translationAudioActive = true
            Log.d("TranslationAudio", "Starting translation for call $callId (original voice keeps playing)")
            startTranslationAudio()
        } else {
            translationAudioActive = false
            Log.d("TranslationAudio", "Stopping translation for call $callId")
            stopTranslationAudio()
        }
        // Reapplied after both start and stop.
        applyOutgoingOriginalMute()
    }

    /**
     * Clears both local and peer modes, then tells the server; a failure of that request is
     * ignored.
     */
    private fun rejectTranslationOnTor() {
        translationOn = false
        translationMode = 0
        peerTranslationMode = 0
        updateTranslationVolumeUi()
        syncTranslationButtonState()
        Toast.makeText(requireContext(), "Translation is not available over Tor", Toast.LENGTH_SHORT).show()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                api.setTranslationEnabled(callId, com.dravelix.app.network.TranslationToggleRequest(false))
            } catch (_: Exception) {}
        }
    }

    fun applyOriginalGain() {
        val gain = if (translationAudioActive && originalDucked) {
            (originalBaseGain * 1.0)
        } else {
            originalBaseGain
        }
        audioCallEngine?.setRemoteVolume(gain)
        // PCM engines get the playback gain only while translation audio runs.
        if (translationAudioActive) {
            httpPollingAudioEngine?.setPlaybackGain(gain)
            tlsTcpAudioEngine?.setPlaybackGain(gain)
        }
    }

    private fun reconcileTranslationMicSource() {
        if (!translationAudioActive) return
        val wantExternal = translationUsesExternalMic()
        val current = translationAudioEngine
        // The mic source of a running engine is not switched in place, so the engine is restarted
        // and the tap setup below is skipped.
        if (current != null && current.useExternalMic != wantExternal) {
            stopTranslationAudio()
            startTranslationAudio()
            return
        }
        applyOutgoingOriginalMute()
        val pcmTapActive = httpPollingAudioEngine != null || tlsTcpAudioEngine != null
        // A null tap clears any tap left on the PCM engines from before.
        val pcmTap: ((ByteArray) -> Unit)? = if (wantExternal && pcmTapActive) {
            { chunk: ByteArray -> translationAudioEngine?.feedMicFrame(chunk) }
        } else {
            null
        }
        httpPollingAudioEngine?.setPcmTap(pcmTap)
        tlsTcpAudioEngine?.setPcmTap(pcmTap)
        installWebRtcMicTap()
        applyOriginalGain()
    }

    private fun translationUsesExternalMic(): Boolean =
        httpPollingAudioEngine != null || tlsTcpAudioEngine != null || audioCallEngine != null

    private fun installWebRtcMicTap() {
        // True only when WebRTC is the sole transport, so translation is never fed by both the
        // WebRTC tap and a PCM tap.
        val wantWebRtcTap = audioCallEngine != null && httpPollingAudioEngine == null && tlsTcpAudioEngine == null
        WebRtcMicTap.setConsumer(
            if (wantWebRtcTap) { pcm, frames, rate -> translationAudioEngine?.feedWebRtcSamples(pcm, frames, rate) }
            else null,
        )
    }
}
