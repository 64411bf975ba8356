package com.dravelix.app.ui.call

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.PstnTranslationAudioEngine
import com.dravelix.app.domain.PstnTranslationAudioListener
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.telephony.FastContinuousSpeechInput
import com.dravelix.app.domain.telephony.PstnFastSpeechInput
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.network.RetrofitClient
import kotlinx.coroutines.launch
import org.json.JSONObject

class CallScreenFragment : DialogFragment() {

    private var _binding: FragmentCallBinding? = null

    private lateinit var callId: String

    private var currentUserId: String? = null

    private var tlsTcpAudioEngine: TlsTcpAudioEngine? = null

    private var httpPollingAudioEngine: HttpPollingAudioEngine? = null

    private var audioCallEngine: AudioCallEngine? = null

    private var serverConnected: Boolean = false

    private var fastInput: PstnFastSpeechInput? = null

    private var fastContinuous: FastContinuousSpeechInput? = null

    private var fastEngine: PstnTranslationAudioEngine? = null

    private var fastRemoteDriven: FastContinuousSpeechInput? = null

    private var fastOwnIso: String? = null

    private var fastStarted: Boolean = false

    private var fastListening: Boolean = false

    private var fastTranslationPercent: Int = 100

    private var fastOriginalPercent: Int = 100

    private var fastVolumeActive: Boolean = false

    private var fastLockedByOther: Boolean = false

    private var fastHeld: Boolean = false

    private var terminalStateReached: Boolean = false

    internal suspend fun startInternalFast(): Boolean {
        // Repeat calls after a successful start return true without a new request.
        if (fastStarted) return true
        if (callId.isBlank()) return false
        // Network exceptions become null here, so they reach the toast path with no status code.
        val r = runCatching { api.startInternalFastTranslation(callId) }.getOrNull()
        if (r != null && r.isSuccessful) {
            fastOwnIso = r.body()?.ownIso
            ensureFastReceiver()
            fastStarted = true
            // A missing body or leader field counts as leader; only the leader side runs the
            // translation timer.
            if (r.body()?.leader != false) {
                ensureTranslationTimerTicking()
                setTranslationTimerActive(true)
            }
            setFastVolumeUi(active = true)
            // Runs after setFastVolumeUi, so 0.5 replaces the fastOriginalPercent gain that call
            // applied.
            setFastOriginalGain(0.5)
            if (_binding != null) paintFastButtons()
            return true
        }
        val errMsg = r?.errorBody()?.string()?.let {
            runCatching { org.json.JSONObject(it).optString("error") }.getOrNull()
        }
        Log.w("InternalFast", "start failed: ${r?.code()} $errMsg")
        // A 409 "not connected" reply marks the server as disconnected and shows a connecting
        // state instead of a toast.
        if (r?.code() == 409 && errMsg?.contains("not connected", ignoreCase = true) == true) {
            serverConnected = false
            if (_binding != null) {
                binding.statusText.text = "Connecting..."
                binding.statusText.visibility = View.VISIBLE
                binding.translationTimerText.text = "No server connection"
                binding.translationTimerText.visibility = View.VISIBLE
                paintFastButtons()
            }
            return false
        }
        if (isAdded) Toast.makeText(
            requireContext(),
            errMsg?.takeIf { it.isNotBlank() } ?: "Fast Translation is not ready yet",
            Toast.LENGTH_SHORT
        ).show()
        return false
    }

    private fun ensureFastReceiver() {
        // Creating the receiver twice is avoided; without an auth token no receiver is made, yet
        // the caller still marks fast as started.
        if (fastEngine != null || callId.isBlank()) return
        val t = sessionManager.getAuthToken() ?: return
        val engine = PstnTranslationAudioEngine(
            baseUrl = RetrofitClient.baseUrl(),
            jwt = t,
            pstnCallId = callId,
            listener = object : PstnTranslationAudioListener {
                override fun onChatLine(speakerId: String?, speakerName: String?, text: String) {
                    // Callbacks are moved to the UI thread and dropped when the fragment has no
                    // activity.
                    activity?.runOnUiThread {
                        fastEngine?.setAudioPlaybackEnabled(true)
                        showFastFeed()
                        appendTranslationFeedLine(speakerId, speakerName, text)
                    }
                }

                override fun onTranslationDone() = playTranslationDoneTone()

                override fun onSubtitle(text: String) = Unit

                override fun onControl(message: JSONObject) {
                    Log.d("InternalFast", "control from the other side: $message")
                    val on = message.optBoolean("on")
                    val iso = message.optString("ownIso").takeIf { it.isNotBlank() }
                    val continuous = message.optBoolean("continuous")
                    activity?.runOnUiThread { onFastModeFromOtherSide(on, iso, continuous) }
                }

                override fun onChatMessage(text: String) = Unit

                override fun onError(message: String) {
                    Log.w("InternalFast", "socket: $message")
                }

                override fun onDisconnected() {
                    Log.w("InternalFast", "socket gave up")
                }
            },
            socketPath = "/ws/internal-fast-audio",
            metaKey = "callId",
            autoPlayTts = true
        )
        // Percentages above 100 raise the gain; those below lower the track volume.
        engine.setTranslatedGain(maxOf(100, fastTranslationPercent) * 1.542857142857143 / 100.0)
        engine.setTrackVolume((fastTranslationPercent.coerceAtMost(100) / 100.0).toFloat())
        // Stays muted until the first chat line arrives or setFastVolumeUi(active = true) turns
        // playback on.
        engine.setAudioPlaybackEnabled(false)
        engine.start()
        fastEngine = engine
    }

    private var incomingProgressBeforeFast: Int? = null

    private fun setFastVolumeUi(active: Boolean) {
        val wasActive = fastVolumeActive
        fastVolumeActive = active
        if (active) fastEngine?.setAudioPlaybackEnabled(true)
        if (_binding == null) return
        if (active) {
            binding.translationVolumeSeekBar.progress = fastTranslationPercent
            binding.translationVolumeValueText.text = "$fastTranslationPercent%"
            applyFastTranslationVolume()
            // The incoming level is saved only on the inactive-to-active change, so repeated calls
            // do not overwrite it with the fast value.
            if (!wasActive) incomingProgressBeforeFast = binding.incomingVolumeSeekBar.progress
            setIncomingProgress(fastOriginalPercent)
            setFastOriginalGain(fastOriginalPercent / 100.0)
        } else if (wasActive) {
            incomingProgressBeforeFast?.let { setIncomingProgress(it) }
            incomingProgressBeforeFast = null
        }
        syncTranslationVolumeControls()
    }

    private fun applyFastTranslationVolume() {
        val eng = fastEngine ?: return
        val percent = fastTranslationPercent
        eng.setTrackVolume((percent.coerceAtMost(100) / 100.0).toFloat())
        eng.setTranslatedGain(maxOf(100, percent) * 1.542857142857143 / 100.0)
    }

    private fun showFastFeed() {
        if (_binding == null) return
        binding.callAvatarFrame.visibility = View.GONE
        binding.translationFeedSection.visibility = View.VISIBLE
    }

    private fun onFastModeFromOtherSide(on: Boolean, iso: String?, continuous: Boolean) {
        // Control messages are ignored after the call ends or once the view is gone.
        if (_binding == null || terminalStateReached) return
        fastLockedByOther = on
        // When the other side turns fast mode on, local push-to-talk input stops, so only
        // recognition driven by the other side can run.
        if (on) {
            fastContinuous?.stop()
            fastContinuous = null
            fastInput?.stop()
            fastInput = null
            fastListening = false
            fastHeld = false
            showFastFeed()
            setFastOriginalGain(0.5)
            setFastVolumeUi(active = true)
            if (continuous) {
                // Only one remote-driven recognizer runs at a time, and it is kept only if it
                // started.
                if (fastRemoteDriven == null) {
                    val fc = FastContinuousSpeechInput(requireContext())
                    val ok = fc.start(
                        lockLanguageIso = iso,
                        onPartial = { t ->
                            if (_binding != null) showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, t)
                        },
                        onFinal = { t ->
                            if (_binding != null) showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, t)
                            viewLifecycleOwner.lifecycleScope.launch { onFastModeStarted(t) }
                        }
                    )
                    Log.d(
                        "InternalFast",
                        "mode 2 from the other side - continuous recognition started=$ok iso=$iso"
                    )
                    if (ok) fastRemoteDriven = fc
                }
            } else {
                fastRemoteDriven?.stop()
                fastRemoteDriven = null
            }
            paintFastButtons()
        } else {
            fastInput?.stop()
            fastInput = null
            // Clearing fastStarted makes the next press ask the server to start again.
            fastStarted = false
            fastListening = false
            fastHeld = false
            fastRemoteDriven?.stop()
            fastRemoteDriven = null
            restoreOriginalGain()
            setFastVolumeUi(false)
            paintFastButtons()
        }
    }

    /**
     * With a view, the volume comes from the incoming seek bar; without one, the gain falls back
     * to 1.0.
     */
    private fun restoreOriginalGain() {
        if (_binding != null) applyNormalIncomingVolume(binding.incomingVolumeSeekBar.progress)
        else setFastOriginalGain(1.0)
    }

    /**
     * The gain goes to every engine that exists; null engines are skipped.
     */
    private fun setFastOriginalGain(gain: Double) {
        audioCallEngine?.setRemoteVolume(gain)
        httpPollingAudioEngine?.setPlaybackGain(gain)
        tlsTcpAudioEngine?.setPlaybackGain(gain)
    }

    private fun fastPress() {
        // fastHeld is set before the fastListening check, so a release still clears it while a
        // start is pending.
        if (fastHeld || terminalStateReached) return
        fastHeld = true
        if (fastListening) return
        fastListening = true
        paintFastButtons()
        viewLifecycleOwner.lifecycleScope.launch {
            val ok = startInternalFast()
            if (!ok) {
                fastListening = false
                paintFastButtons()
                return@launch
            }
            // An existing input is reused across presses.
            val input = fastInput ?: PstnFastSpeechInput(requireContext()).also {
                fastInput = it
            }
            val started = input.start(
                lockLanguageIso = fastOwnIso,
                onPartial = { text ->
                    if (_binding != null) showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, text)
                },
                onFinal = { text ->
                    fastListening = false
                    if (_binding != null) {
                        paintFastButtons()
                        showLiveFeedLine(LIVE_ORIGINAL, currentUserId, null, text)
                    }
                    viewLifecycleOwner.lifecycleScope.launch { onFastPressStarted(text) }
                },
                onError = {
                    fastListening = false
                    if (_binding != null) paintFastButtons()
                }
            )
            // The button may have been let go while the fast start was pending.
            if (started && !fastHeld) input.release()
            // A failed start clears the listening state so the button can be pressed again.
            if (!started) {
                fastListening = false
                paintFastButtons()
                if (isAdded) Toast.makeText(
                    requireContext(),
                    "Speech recognition is not available",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun fastRelease() {
        // A release with no matching press is ignored.
        if (!fastHeld) return
        fastHeld = false
        fastInput?.release()
    }

}
