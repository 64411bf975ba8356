package com.dravelix.app.ui.call

import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.data.UsersLocalStore
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.AudioProcessingPrefs
import com.dravelix.app.domain.TranslationAudioEngine
import com.dravelix.app.domain.TranslationAudioListener
import com.dravelix.app.domain.WebRtcMicTap
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.network.RetrofitClient
import com.dravelix.app.network.TranslationToggleRequest
import com.dravelix.app.ui.common.ImageCache
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {

    private var _binding: FragmentCallBinding? = null

    private var audioCallEngine: AudioCallEngine? = null
    private var currentUserId: String? = null
    private var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var originalDucked = false
    private var peerTranslationMode = 0
    private var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    private var translationAudioActive = false
    private var translationAudioEngine: TranslationAudioEngine? = null
    private var translationMode = 0
    private var translationOn = false
    private var translationVolumeUiActive = false
    private var userMuted = false
    private var originalBaseGain = 0.0
    private var subtitlesEnabledLocally = false

    var callId: String? = null
        private set
    var peerId: String? = null

    private fun startTranslationAudio() {
        // Only one translation engine may exist, so a second call while one is running does
        // nothing.
        if (translationAudioEngine != null) return
        // Without an auth token nothing is started and the engine stays null.
        val token = getSessionManager().getAuthToken() ?: return
        val baseUrl = RetrofitClient.baseUrl()
        val useExternalMic = translationUsesExternalMic()
        val currentCallId = callId
        val noiseSuppression = AudioProcessingPrefs.noiseSuppression(requireContext())
        val echoCancellation = AudioProcessingPrefs.echoCancellation(requireContext())

        // Engine callbacks may arrive off the main thread; UI work is posted to the view lifecycle scope.
        val callbacks = object : TranslationAudioListener {
            override fun onTranslatedSpeechActive(active: Boolean) {
                viewLifecycleOwner.lifecycleScope.launch {
                    setTranslatedSpeechActive(active)
                }
            }

            override fun onLatencyEvent(event: String, timestampMs: Long) {
                // This reads the callId property when the event fires, not the currentCallId
                // snapshot handed to the engine.
                Log.d("TranslationLatency", "$event@$timestampMs callId=$callId")
            }

            override fun onError(message: String) {
                Log.e("TranslationAudio", "Engine error for call $callId: $message")
                viewLifecycleOwner.lifecycleScope.launch {
                    showTranslationError(message)
                }
            }

            override fun onDisconnected() {
                viewLifecycleOwner.lifecycleScope.launch {
                    handleTranslationDisconnected()
                }
            }

            override fun onAudioLevel(direction: String, level: Double) {
                viewLifecycleOwner.lifecycleScope.launch {
                    showAudioLevel(level, direction)
                }
            }

            override fun onChatMessage(speakerId: String?, speakerName: String?, text: String) {
                viewLifecycleOwner.lifecycleScope.launch {
                    showChatMessage(speakerId, speakerName, text)
                }
            }

            override fun onChatPartial(
                speakerId: String?,
                speakerName: String?,
                text: String
            ) {
                viewLifecycleOwner.lifecycleScope.launch {
                    showChatPartial(speakerId, speakerName, text)
                }
            }

            override fun onSubtitle(text: String) {
                viewLifecycleOwner.lifecycleScope.launch {
                    showSubtitle(text)
                }
                // The shared subtitle view is always updated. The local subtitle is added only
                // when subtitles are enabled locally.
                if (subtitlesEnabledLocally) {
                    viewLifecycleOwner.lifecycleScope.launch {
                        showLocalSubtitle(text)
                    }
                }
            }
        }

        translationAudioEngine = TranslationAudioEngine(
            baseUrl, token, currentCallId, callbacks, useExternalMic, noiseSuppression, echoCancellation
        ).also {
            // A muted user sends zero gain. Otherwise the seek bar is scaled to 0..1, so progress
            // 75 gives 0.75.
            it.setMicGain(if (userMuted) 0.0 else binding.micGainSeekBar.progress / 100.0)
        }
        translationAudioEngine?.setPlaybackGain(binding.translationVolumeSeekBar.progress / 100.0)
        // Records the incoming volume as the base gain, so progress 60 stores 0.6.
        if (translationVolumeUiActive) {
            originalBaseGain = binding.incomingVolumeSeekBar.progress / 100.0
        }
        // Both gains are set before start() so the engine begins at the user's current levels.
        translationAudioEngine?.start()
        reconcileTranslationMicSource()
        syncTranslationVolumeControls()
        loadTranslationFeedHistory()
    }

    private fun stopTranslationAudio() {
        translationAudioEngine?.stop()
        translationAudioEngine = null
        // The taps set up for translation are detached along with the engine.
        WebRtcMicTap.setConsumer(null)
        httpPollingAudioEngine?.setPcmTap(null)
        tlsTcpAudioEngine?.setPcmTap(null)
        originalDucked = false
        // With no view the seek bar can't be read, so remote volume falls back to full (1.0).
        if (_binding == null) {
            audioCallEngine?.setRemoteVolume(1.0)
        } else {
            val restoredVol = binding.incomingVolumeSeekBar.progress
            applyNormalIncomingVolume(restoredVol)
        }
        // The level bars and subtitle exist only while the view binding does. Stopping may happen
        // after the view is gone.
        if (_binding != null) {
            setLevelBarProgress(binding.micLevelBar, 0)
            setLevelBarProgress(binding.incomingLevelBar, 0)
            setLevelBarProgress(binding.translationLevelBar, 0)
            binding.subtitleText.text = ""
            binding.subtitleText.visibility = View.GONE
        }
    }

    /**
     * Tears down the translation audio after the engine disconnected, returns the call to
     * normal audio and tells the server that translation is off.
     */
    fun handleTranslationDisconnected() {
        // requireContext() and viewLifecycleOwner below need the fragment to be attached.
        if (!isAdded) return
        if (!translationAudioActive) return
        // The flag is cleared before teardown, so a repeated disconnect callback returns early at
        // the check above.
        translationAudioActive = false
        stopTranslationAudio()
        translationOn = false
        translationMode = 0
        peerTranslationMode = 0
        updateTranslationVolumeUi()
        syncTranslationButtonState()
        Toast.makeText(requireContext(), "Translation disconnected - back to normal audio", Toast.LENGTH_SHORT).show()
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Local state is already reset before this request, so the call stays on normal
                // audio whatever the server answers.
                api.setTranslationEnabled(callId, TranslationToggleRequest(enabled = false))
            } catch (e: Exception) {}
        }
    }

    /**
     * Shows the peer's avatar photo, looked up in the local user store first and on the
     * server (`getUsers`) when the local store has none.
     */
    private fun loadPeerAvatarPhoto() {
        // A local copy keeps peerId stable and non-null inside the coroutine.
        val peerId = this.peerId
        Log.d("CallScreenFragment", "loadPeerAvatarPhoto: peerId=$peerId")
        if (peerId == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()
                var avatarPath = UsersLocalStore
                    .load(ctx, getSessionManager().getCurrentUserId())
                    .firstOrNull { it.id == peerId }?.avatarPath
                Log.d("CallScreenFragment", "loadPeerAvatarPhoto: local cache avatarPath=$avatarPath")
                // The server is asked only when the local store has no non-blank path.
                if (avatarPath.isNullOrBlank()) {
                    avatarPath = api.getUsers().body()
                        ?.firstOrNull { it.id == peerId }?.avatarPath
                    Log.d("CallScreenFragment", "loadPeerAvatarPhoto: network fallback avatarPath=$avatarPath")
                }
                // The fragment may have detached while the lookups suspended.
                if (!isAdded || avatarPath.isNullOrBlank()) {
                    Log.d("CallScreenFragment", "loadPeerAvatarPhoto: giving up, isAdded=$isAdded avatarPath=$avatarPath")
                    return@launch
                }
                // Trailing slashes are stripped from the base URL so it joins avatarPath without a
                // doubled slash when the path starts with one.
                val avatarUrl = RetrofitClient.baseUrl().trimEnd('/') + avatarPath
                Log.d("CallScreenFragment", "loadPeerAvatarPhoto: fetching $avatarUrl")
                val bitmap = ImageCache.load(requireContext(), avatarUrl)
                Log.d("CallScreenFragment", "loadPeerAvatarPhoto: bitmap=${bitmap != null}")
                // Re-checked because loading the image also suspends.
                if (!isAdded || bitmap == null) return@launch
                val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
                drawable.isCircular = true
                binding.callAvatarPhoto.setImageDrawable(drawable)
                binding.callAvatarPhoto.visibility = View.VISIBLE
                // The same circular drawable is shown in both the call screen and the calling
                // modal.
                binding.callCallingModalAvatarPhoto.setImageDrawable(drawable)
                binding.callCallingModalAvatarPhoto.visibility = View.VISIBLE
            } catch (e: Exception) {
                Log.w("CallScreenFragment", "loadPeerAvatarPhoto failed", e)
            }
        }
    }
}
