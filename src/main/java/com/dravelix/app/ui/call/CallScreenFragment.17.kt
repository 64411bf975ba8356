package com.dravelix.app.ui.call

import android.content.Context
import android.graphics.Color
import android.content.res.ColorStateList
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.dravelix.app.CrashRecorder
import com.dravelix.app.R
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.domain.AudioCallEngine
import com.dravelix.app.domain.TranslationAudioEngine
import com.dravelix.app.domain.httppolling.HttpPollingAudioEngine
import com.dravelix.app.domain.tlstcp.TlsTcpAudioEngine
import com.dravelix.app.domain.tor.TorAudioEngine

class CallScreenFragment : DialogFragment() {

    var _binding: FragmentCallBinding? = null

    var tlsTcpAudioEngine: TlsTcpAudioEngine? = null
    var audioCallEngine: AudioCallEngine? = null
    private var torAudioEngine: TorAudioEngine? = null
    var httpPollingAudioEngine: HttpPollingAudioEngine? = null
    private var translationAudioEngine: TranslationAudioEngine? = null
    var isIncoming: Boolean = false
    var peerName: String? = null

    private var userMuted = false
    private var originalOutMuted = false
    private var currentUserId: String? = null
    private var translationOn = false
    private var translationMode = 0
    private var peerTranslationMode = 0
    private var mutedBeforeSimplex = false

    private var translationUiAvailable = false
    private var translationBalanceLow = false

    private var simplexOn = false
    private var simplexTalking = false
    private var translationVolumeUiActive = false

    /**
     * Runs after simplexReleaseDelayMs. The guard drops a stale stop if simplex was switched off,
     * talking already ended, or the view is gone, so a late run cannot force a mute onto changed
     * state.
     */
    private val simplexStopRunnable = Runnable {
        if (!simplexOn || !simplexTalking || _binding == null) return@Runnable
        simplexTalking = false
        userMuted = true
        applyMute()
    }

    private val activeTint = ColorStateList.valueOf(
        Color.parseColor("#5843BD")
    )
    // De-duplication keys of committed feed lines.
    private val translationFeedKeys = HashSet<String>()
    // Consecutive committed lines from the same speaker (multi-sentence reply):
    // only the first line of an utterance gets the "Name:" label.
    private var translationFeedLastSpeaker: String? = null
    private class LiveFeedLine(
        val view: TextView,
        val speakerKey: String,
        val previousSpeaker: String?,
    )
    // Latest pending live text per stream; see [showLiveFeedLine].
    private class PendingLive(val speakerId: String?, val speakerName: String?, val text: String)
    private val liveFeedLines = HashMap<String, LiveFeedLine>()
    private val pendingLive = HashMap<String, PendingLive>()
    private val liveFlushScheduled = HashSet<String>()
    private val LIVE_REDRAW_MS = 80L

    private val FEED_MAX_LINES = 48
    private var translationFeedScrollReady = false


    /** Stream key of the live original line. */
    val LIVE_ORIGINAL = "live:original"

    /** Stream key of the live translation line. */
    val LIVE_TRANSLATION = "live:translation"

    private var speakerOn = false

    /** Applies the session's default mic gain and resets incoming and voice-call volume. */
    private fun applyDefaultAudioLevels() {
        if (_binding == null) return
        val gainPct = sessionManager.micGainPercent
        binding.micGainSeekBar.progress = gainPct
        binding.micGainValueText.text = "$gainPct%"
        // Percent to factor: 80% gives 0.8.
        val gain = gainPct / 100.0
        audioCallEngine?.setMicGain(gain)
        torAudioEngine?.setMicGain(gain)
        httpPollingAudioEngine?.setMicGain(gain)
        tlsTcpAudioEngine?.setMicGain(gain)
        // Reset in-call incoming volume to 100%.
        binding.incomingVolumeSeekBar.progress = 100
        binding.incomingVolumeValueText.text = "100%"
        applyNormalIncomingVolume(100)
        // Set the voice-call stream volume to 50% of its maximum.
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        am?.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)?.let { max ->
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (max * 0.50).toInt().coerceIn(0, max), 0)
        }
    }

    private fun applySpeakerState() {
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am != null) routeCallAudio(am, speakerOn)
        syncSpeakerButtonState()
        syncProximityWakeLock()
    }

    /**
     * Route in-call audio to the loudspeaker when [speaker] is true, otherwise to a
     * Bluetooth headset or the earpiece.
     *
     * On Android 12+ this uses AudioManager.setCommunicationDevice with the matching
     * AudioDeviceInfo. We fall back to isSpeakerphoneOn on older builds, when no
     * matching device is offered, or when the device is refused.
     */
    private fun routeCallAudio(am: AudioManager, speaker: Boolean) {
        // Android 12 (API 31) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = am.availableCommunicationDevices
            val target = if (speaker) {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            } else {
                // With the speaker off, a Bluetooth headset is preferred over the earpiece.
                devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                } ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            }
            if (target != null) {
                // On refusal, fall through to the isSpeakerphoneOn fallback below.
                val accepted = am.setCommunicationDevice(target)
                Log.i("CallAudio", "route: speaker=$speaker -> device type ${target.type} accepted=$accepted mode=${am.mode}")
                if (accepted) return
            } else {
                Log.w("CallAudio", "route: speaker=$speaker - no matching communication device (have ${devices.map { it.type }})")
            }
        }
        // Reached on older builds, when no device matched, or when setCommunicationDevice refused.
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speaker
        Log.i("CallAudio", "route: speaker=$speaker via isSpeakerphoneOn mode=${am.mode}")
    }

    /** Ear mode (speaker off) holds a proximity wake lock so the screen blanks at the ear. */
    private fun syncProximityWakeLock() {
        val pm = context?.getSystemService(PowerManager::class.java) ?: return
        if (!speakerOn) {
            // The lock is created once and only where the level is supported; elsewhere ear mode
            // runs without screen blanking.
            if (proximityWakeLock == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                @Suppress("DEPRECATION")
                proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Connector:CallEarProximity")
            }
            // Wake locks count acquires by default, so the isHeld check keeps a single hold that
            // the one release below frees.
            proximityWakeLock?.takeIf { !it.isHeld }?.acquire()
        } else {
            proximityWakeLock?.takeIf { it.isHeld }?.release()
        }
    }

    private var proximityWakeLock: PowerManager.WakeLock? = null

    private fun syncSpeakerButtonState() {
        if (_binding == null) return
        binding.speakerToggleButton.backgroundTintList = if (speakerOn) activeTint else null
        binding.speakerToggleButton.setImageResource(
            if (speakerOn) R.drawable.ic_speaker else R.drawable.ic_phone
        )
        binding.speakerToggleButton.imageTintList = ColorStateList.valueOf(
            if (speakerOn) Color.WHITE
            else ContextCompat.getColor(requireContext(), R.color.neu_text)
        )
    }

    private fun applyMute() {
        if (userMuted) {
            audioCallEngine?.mute(); torAudioEngine?.mute(); httpPollingAudioEngine?.mute(); tlsTcpAudioEngine?.mute()
        } else {
            // While originalOutMuted is set, audioCallEngine stays muted even after the user
            // unmutes; the other engines unmute regardless.
            if (!originalOutMuted) audioCallEngine?.unmute()
            torAudioEngine?.unmute(); httpPollingAudioEngine?.unmute(); tlsTcpAudioEngine?.unmute()
        }
        // The translation engine is silenced through zero gain; otherwise it takes the slider's
        // gain, for example 60 → 0.6.
        translationAudioEngine?.setMicGain(if (userMuted) 0.0 else binding.micGainSeekBar.progress / 100.0)
        syncMuteButtonState()
        syncSimplexButtonState()
    }

    private fun setSimplex(on: Boolean) {
        // Returning on no change keeps mutedBeforeSimplex from being overwritten with the forced
        // simplex mute.
        if (simplexOn == on) return
        simplexOn = on
        simplexTalking = false
        // Cancels a stop still pending from earlier push-to-talk use.
        binding.muteButton.removeCallbacks(simplexStopRunnable)
        if (on) {
            // Saved so leaving simplex restores the user's own mute choice.
            mutedBeforeSimplex = userMuted
            userMuted = true
        } else {
            userMuted = mutedBeforeSimplex
        }
        CrashRecorder.note("simplex -> $on")
        applyMute()
    }

    /**
     * After a push-to-talk release, transmission continues this long before the mic is
     * muted again; a new press within the delay cancels the pending stop.
     */
    private val simplexReleaseDelayMs = 480L

    private fun simplexStartTalking() {
        if (_binding == null || !simplexOn) return
        // A press inside the release delay cancels the pending stop, so talking continues without
        // a mute gap.
        binding.muteButton.removeCallbacks(simplexStopRunnable)
        // Already talking: cancelling the stop was all that was needed.
        if (simplexTalking) return
        simplexTalking = true
        userMuted = false
        applyMute()
    }

    private fun simplexStopTalking() {
        if (_binding == null || !simplexOn || !simplexTalking) return
        binding.muteButton.removeCallbacks(simplexStopRunnable)
        // Muting waits simplexReleaseDelayMs (480 ms) after release; reposting replaces any
        // earlier pending stop.
        binding.muteButton.postDelayed(simplexStopRunnable, simplexReleaseDelayMs)
    }

    private fun syncSimplexButtonState() {
        if (_binding == null) return
        val active = simplexOn
        binding.simplexButton.backgroundTintList = if (active) activeTint else null
        binding.simplexButton.setTextColor(
            if (active) Color.WHITE
            else ContextCompat.getColor(requireContext(), R.color.neu_text)
        )
    }

    private fun syncMuteButtonState() {
        if (_binding == null) return
        // In simplex the button highlights while transmitting; otherwise it highlights while
        // muted.
        val halfOpen = if (simplexOn) simplexTalking else userMuted
        val active = halfOpen
        binding.muteButton.backgroundTintList = if (active) activeTint else null
        binding.muteButton.setImageResource(
            if (userMuted) R.drawable.ic_mic_off else R.drawable.ic_mic
        )
        binding.muteButton.imageTintList = ColorStateList.valueOf(
            if (active) Color.WHITE
            else ContextCompat.getColor(requireContext(), R.color.neu_text)
        )
    }

    /**
     * Shows the two translation buttons on the fast path, or on an outgoing call
     * when translation is available; hides them otherwise.
     */
    private fun applyTranslationButtonsVisibility() {
        if (_binding == null) return
        // On an incoming call the buttons appear only on the fast path.
        val visible = fastOn || (!isIncoming && translationUiAvailable)
        val vis = if (visible) View.VISIBLE else View.GONE
        binding.translationButton1.visibility = vis
        binding.translationButton2.visibility = vis
    }

    private fun syncTranslationButtonState() {
        if (_binding == null) return
        updateLanguageTags()
        applyTranslationButtonsVisibility()
        // On the fast path the buttons are painted by paintFastButtons().
        if (fastOn) { paintFastButtons(); return }
        // Low balance only blocks starting translation; a mode already on keeps its active look.
        val blockedByBalance = translationBalanceLow && translationMode == 0
        val mutedColor = if (blockedByBalance) Color.parseColor("#757575")
                         else ContextCompat.getColor(requireContext(), R.color.neu_text)
        val balanceTint = ColorStateList.valueOf(Color.parseColor("#BDBDBD"))

        binding.translationButton1.backgroundTintList = when {
            translationMode == 1 -> activeTint
            blockedByBalance -> balanceTint
            else -> null
        }
        binding.translationButton1.setTextColor(if (translationMode == 1) Color.WHITE else mutedColor)

        // Tint and alpha mark the buttons as disabled when the balance is low.
        binding.translationButton2.backgroundTintList = when {
            translationMode == 2 -> activeTint
            blockedByBalance -> balanceTint
            else -> null
        }
        binding.translationButton2.setTextColor(if (translationMode == 2) Color.WHITE else mutedColor)

        binding.translationButton1.alpha = if (blockedByBalance) 0.55f else 1f
        binding.translationButton2.alpha = if (blockedByBalance) 0.55f else 1f

        // The feed replaces the avatar when either side translates.
        val showFeed = translationOn || peerTranslationMode > 0
        if (showFeed) {
            binding.callAvatarFrame.visibility = View.GONE
            binding.translationFeedSection.visibility = View.VISIBLE
            syncFeedEmptyHint()
        } else {
            binding.translationFeedSection.visibility = View.GONE
            binding.callAvatarFrame.visibility = View.VISIBLE
        }

        binding.translationDirectionText.visibility = View.GONE
        syncTranslationVolumeControls()
        applyOutgoingOriginalMute()
    }

    /**
     * Switches between the translation default volumes and the normal incoming
     * volume as translation starts or stops.
     */
    private fun updateTranslationVolumeUi() {
        if (_binding == null) return
        // Own translation counts for any nonzero mode; the peer's only for mode 2.
        val weTranslate = translationMode > 0 || peerTranslationMode == 2
        // Acts only when weTranslate differs from translationVolumeUiActive, so repeated calls do
        // not reapply the defaults.
        if (weTranslate && !translationVolumeUiActive) {
            applyTranslationDefaultVolumes()
        } else if (!weTranslate && translationVolumeUiActive) {
            restoreIncomingVolumeAfterTranslation()
        }
        syncTranslationVolumeControls()
    }

    /** Clears the outgoing original mute and unmutes the engine unless the user muted. */
    private fun applyOutgoingOriginalMute() {
        if (peerTranslationMode < 1 && translationMode < 1) {
        }
        if (originalOutMuted) {
            originalOutMuted = false
            if (!userMuted) audioCallEngine?.unmute()
        }
    }

    /** [speakerName] overrides the line's label; when null the label comes from [speakerId]
     * or the peer's name. [at] is part of the de-duplication key. */
    private fun appendTranslationFeedLine(speakerId: String?, speakerName: String?, text: String, at: String? = null) {
        if (_binding == null || text.isBlank()) return
        // Speaker, trimmed text and timestamp form the key. The same text from the same speaker is
        // dropped unless the at values differ; a null id or at counts as absent on both sides.
        val key = "${speakerId.orEmpty()}|${text.trim()}|${at.orEmpty()}"
        // HashSet.add returns false for a key already seen, so repeated deliveries of a line are
        // ignored.
        if (!translationFeedKeys.add(key)) return
        // The committed line supersedes the transient live preview for that side.
        removeLiveFeedLine(if (speakerId != null && speakerId == currentUserId) LIVE_ORIGINAL else LIVE_TRANSLATION)
        // Label falls back from "Me" for own lines to the peer's name, then "Contact".
        val name = speakerName ?: if (speakerId != null && speakerId == currentUserId) "Me" else (peerName ?: "Contact")
        // Grouping key for continuations: the id when known, else the name override, else the
        // shown label.
        val speaker = speakerId ?: speakerName ?: name
        // A consecutive line from the same speaker (one multi-sentence reply) gets
        // no repeated label and no extra top padding.
        val sameSpeakerContinuation = speaker == translationFeedLastSpeaker
        translationFeedLastSpeaker = speaker
        val line = text.trim()
        val list = binding.translationFeedList
        val scroll = binding.translationFeedScroll
        ensureFeedScrollTouch()
        val density = resources.displayMetrics.density
        list.addView(TextView(requireContext()).apply {
            this.text = if (sameSpeakerContinuation) line else "$name:\n$line"
            setTextColor(Color.BLACK)
            // Lines are selectable; tight line spacing keeps dense speech compact.
            setTextIsSelectable(true)
            setLineSpacing(2f * density, 1f)
            // Padding separates utterances only; the first child of the list never gets it.
            if (!sameSpeakerContinuation && list.childCount > 0) {
                setPadding(0, (6f * density).toInt(), 0, 0)
            }
        })
        syncFeedEmptyHint()
        // Keep the transcript bounded and the live lines at the bottom.
        while (list.childCount > FEED_MAX_LINES) list.removeViewAt(0)
        // bringToFront moves each live view to the end of its parent's children, so previews stay
        // below the committed line just added.
        liveFeedLines.values.forEach { it.view.bringToFront() }

        restyleTranslationFeed()
        if (translationOn || peerTranslationMode > 0) {
            binding.callAvatarFrame.visibility = View.GONE
            binding.translationFeedSection.visibility = View.VISIBLE
        }
        // Keep the newest line in view.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        refitAudioMeters()
    }

    private fun syncFeedEmptyHint() {
        if (_binding == null) return
        binding.translationFeedEmptyText.visibility =
            if (binding.translationFeedList.childCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * While the feed can scroll, its parent is kept from intercepting the touch
     * stream; the request is released on up or cancel.
     */
    private fun ensureFeedScrollTouch() {
        // The flag installs the listener once per fragment instance.
        if (translationFeedScrollReady) return
        translationFeedScrollReady = true
        val scroll = binding.translationFeedScroll
        @Suppress("ClickableViewAccessibility")
        scroll.setOnTouchListener { v, ev ->
            if (scroll.canScrollVertically(1) || scroll.canScrollVertically(-1)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
            }
            if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
                v.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false lets the ScrollView still handle the event and scroll itself.
            false
        }
    }

    /** Stores the latest live text per stream and redraws each stream at most once
     * per [LIVE_REDRAW_MS]. */
    fun showLiveFeedLine(streamKey: String, speakerId: String?, speakerName: String?, text: String) {
        if (_binding == null) return
        pendingLive[streamKey] = PendingLive(speakerId, speakerName, text)
        // Only the first update in a window posts a redraw; later updates just overwrite
        // pendingLive. Five partial results within 80 ms therefore give one redraw, showing the
        // newest text.
        if (!liveFlushScheduled.add(streamKey)) return
        binding.translationFeedList.postDelayed({
            // Cleared before drawing, so an update arriving after this point schedules a fresh
            // flush instead of being lost.
            liveFlushScheduled.remove(streamKey)
            val pending = pendingLive.remove(streamKey) ?: return@postDelayed
            drawLiveFeedLine(streamKey, pending.speakerId, pending.speakerName, pending.text)
        }, LIVE_REDRAW_MS)
    }

}
