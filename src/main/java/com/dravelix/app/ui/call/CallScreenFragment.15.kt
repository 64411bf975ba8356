package com.dravelix.app.ui.call

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.R
import com.dravelix.app.databinding.FragmentCallBinding
import com.dravelix.app.push.RingtoneCache
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

// This excerpt of the fragment holds its call-sound and subtitle helpers: loading the
// subtitle preference, rendering the call state, ringtone and ringback playback, and
// the connecting ticker. Members used here but declared in other parts:
//   val binding: FragmentCallBinding
//   val api: ApiService
//   private val fastOn: Boolean
//   private fun startAudioLevelMonitoring()
//   private fun stopAudioLevelMonitoring()
//   private fun stopRingingSounds()
//   private fun scheduleRingTimeoutGuard()
//   private fun fitModalExtras()
//   private fun stretchAudioMeters()
//   private fun ensureFastReceiver()
class CallScreenFragment : DialogFragment() {

    private var _binding: FragmentCallBinding? = null

    private var ringtone: Ringtone? = null
    private var defaultRingtonePlayer: MediaPlayer? = null
    private var customRingtonePlayer: MediaPlayer? = null
    private var cachedRingtoneUrl: String? = null

    // Locally-synthesised call-progress tones (ringback / busy) on STREAM_MUSIC.
    private var ringbackToneGenerator: ToneGenerator? = null
    private var activeRingbackToneType: Int? = null

    private var subtitlesEnabledLocally = false

    /** Job emitting the connecting tick while an outgoing call is being placed. */
    private var connectingTickerJob: Job? = null

    private var serverConnected = false

    /**
     * Becomes true the first time the call reaches the "accepted" state and is never reset.
     * Once set, the calling modal stays hidden and the ringing sounds are stopped, whatever a
     * later status reports.
     */
    private var everAccepted = false

    private fun loadSubtitlesPreference() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = api.getAiSettings()
                // The request suspends, so the fragment may have been detached by the time it
                // returns.
                if (!isAdded) return@launch
                if (resp.isSuccessful) {
                    // A successful reply with no setting counts as enabled. A failed reply or an
                    // exception leaves the current value unchanged.
                    subtitlesEnabledLocally = resp.body()?.settings?.subtitlesEnabled ?: true
                    // _binding is checked because the view can be destroyed while the fragment
                    // stays added.
                    if (!subtitlesEnabledLocally && _binding != null) {
                        binding.subtitleText.text = ""
                        binding.subtitleText.visibility = View.GONE
                    }
                }
            } catch (_: Exception) { }
        }
    }

    private fun renderState(
        isIncoming: Boolean,
        status: String,
        autoDeclinedReason: String? = null,
    ) {
        // Any status not listed here, including "calling", shows as "Calling...".
        val statusLabel = when (status) {
            "incoming" -> "Incoming call"
            "ringing" -> if (isIncoming) "Incoming call" else "Ringing..."
            "accepted" -> if (fastOn && !serverConnected) "Connecting..." else "Connected"
            "declined" -> if (autoDeclinedReason == "busy") "Busy" else "Call declined"
            "cancelled" -> "Call cancelled"
            "ended" -> "Call ended"
            "timeout" -> "Call timed out"
            else -> "Calling..."
        }
        binding.statusText.text = statusLabel
        binding.callCallingModalStatus.text = statusLabel

        val isAccepted = status == "accepted"
        // Sticky: once a call is accepted it stays "connected", and the calling modal never
        // re-appears for it.
        val connected = isAccepted || everAccepted
        // Nothing ever clears this flag, so later statuses can't undo the connected layout.
        if (isAccepted) everAccepted = true

        // Once the call is accepted, make sure the FAST-call receiver is running.
        if (isAccepted) ensureFastReceiver()

        // Caller Calling/Connecting modal is visible only during the ringing/connecting phase.
        binding.callCallingModal.visibility = if (connected) View.GONE else View.VISIBLE

        // In-call content is visible only once the call is live.
        binding.callConnectedContent.visibility = if (connected) View.VISIBLE else View.GONE
        if (connected) fitModalExtras()

        // An accepted call shows the status text as a padded "connected" badge.
        if (isAccepted) {
            binding.statusText.setBackgroundResource(R.drawable.status_connected_badge)
            // Converts dp to pixels. At density 2.0 this gives 28 px horizontally and 12 px
            // vertically.
            val horizontalPadding = (14 * resources.displayMetrics.density).toInt()
            val verticalPadding = (6 * resources.displayMetrics.density).toInt()
            binding.statusText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        } else {
            // Clears the badge, so a status that follows an accepted one shows as plain text
            // again.
            binding.statusText.background = null
            binding.statusText.setPadding(0, 0, 0, 0)
        }

        // Once connected the status text is hidden, unless a FAST call is still waiting for the server.
        binding.statusText.visibility =
            if (connected && (!fastOn || serverConnected)) View.GONE else View.VISIBLE

        // For an incoming call, any of these three statuses plays the ringtone. "calling" can also
        // drive the outgoing ticker.
        val isOutgoingRinging = status == "incoming" || status == "calling" || status == "ringing"
        val isTerminalStatus = status == "declined" || status == "cancelled" || status == "ended" || status == "timeout"

        // The Accept / Decline / Cancel action buttons stay hidden; the modal is purely informational.
        binding.acceptButton.visibility = View.GONE
        binding.declineButton.visibility = View.GONE
        binding.cancelButton.visibility = View.GONE
        binding.endButton.visibility = if (connected) View.VISIBLE else View.GONE
        binding.speakerToggleButton.visibility = if (connected) View.VISIBLE else View.GONE
        binding.audioMetersContainer.visibility = if (connected) View.VISIBLE else View.GONE
        // Fit the floor meters only once they are visible.
        if (connected) stretchAudioMeters()

        // Lock the action buttons in terminal states.
        binding.acceptButton.isEnabled = !isTerminalStatus
        binding.declineButton.isEnabled = !isTerminalStatus
        binding.cancelButton.isEnabled = !isTerminalStatus
        binding.endButton.isEnabled = !isTerminalStatus

        // Audio level monitoring follows the sticky connected flag, not the current status.
        if (connected) {
            startAudioLevelMonitoring()
        } else {
            stopAudioLevelMonitoring()
        }

        // Ring/ticker routines run ONLY while the call is not yet accepted. Once accepted (sticky),
        // every ringing sound is stopped and never restarted.
        if (everAccepted) {
            stopRingingSounds()
        } else if (isIncoming && isOutgoingRinging) {
            startIncomingRingtone()
        } else if (!isIncoming && status == "calling") {
            // Phase 1: outgoing — we placed the call, it hasn't rung yet (still setting up). Tick.
            startConnectingTicker()
        } else if (!isIncoming && status == "ringing") {
            // Phase 2: it's actually ringing on the other end. Play ringback; stops the moment
            // the call is accepted (the `everAccepted` branch above stops it).
            startOutgoingRingback()
        } else if (!isIncoming && status == "declined" && autoDeclinedReason == "busy") {
            // Callee auto-declined because they were already on the line. Brief busy tone.
            startBusyTone()
        } else {
            stopRingingSounds()
        }
    }

    private fun prefetchRingtonePreference() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val profileResponse = api.getProfile()
                if (!profileResponse.isSuccessful) return@launch
                // The URL is stored before the isAdded check, so it is kept even when caching is
                // skipped. It may be null.
                cachedRingtoneUrl = profileResponse.body()?.ringtoneUrl
                if (!isAdded) return@launch
                RingtoneCache.ensureCached(requireContext().applicationContext, cachedRingtoneUrl)
            } catch (_: Exception) {
            }
        }
    }

    private fun startIncomingRingtone() {
        // Repeated incoming renders must not restart a ringtone that is already sounding from
        // either of these sources.
        if (ringtone?.isPlaying == true) return
        if (customRingtonePlayer?.isPlaying == true) return

        // Clears any ticker, tone or player first, so that only one ringing source plays at a
        // time.
        stopRingingSounds()

        // Reset the audio mode to NORMAL before ringing so the ringtone isn't starved by a
        // leftover communication mode.
        try {
            val audio = requireContext().getSystemService(AudioManager::class.java)
            if (audio != null && audio.mode != AudioManager.MODE_NORMAL) {
                audio.mode = AudioManager.MODE_NORMAL
            }
        } catch (_: Throwable) { }

        val cachedFile = RingtoneCache.getCachedFile(requireContext().applicationContext)
        if (cachedFile != null) {
            // If the cached custom file can't be played, the bundled default takes over.
            startSelectedRingtone(cachedFile) { startDefaultRingtone() }
        } else {
            // No custom ringtone selected/cached: fall back to the bundled default on the RINGTONE stream.
            startDefaultRingtone()
        }

        // Always arm the ring timeout guard so the ring can never go on forever.
        scheduleRingTimeoutGuard()
    }

    private fun startDefaultRingtone() {
        // Primary path: the bundled default ringtone on the RINGTONE stream (STREAM_RING).
        val playedBundled = try {
            val player = MediaPlayer()
            @Suppress("DEPRECATION")
            player.setAudioStreamType(AudioManager.STREAM_RING)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )

            val descriptor = resources.openRawResourceFd(R.raw.default_ringtone)
            player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            // MediaPlayer doesn't need the descriptor once setDataSource has returned, so it is
            // closed right away.
            descriptor.close()
            player.isLooping = true
            player.prepare()
            player.start()
            // The player is stored only after start() succeeds, so this field holds nothing unless
            // it is sounding.
            defaultRingtonePlayer = player
            true
        } catch (t: Throwable) {
            Log.e("CallScreenFragment", "Bundled default ringtone failed to play: ${t.message}", t)
            false
        }

        // Last-resort fallback: if the bundled asset couldn't be played, use the device's
        // OS default so there's still some ring rather than silence.
        if (!playedBundled) startSystemRingtoneFallback()
    }

    /** Last-resort OS-default ringtone, used only if the bundled default couldn't be played. */
    private fun startSystemRingtoneFallback() {
        try {
            // Prefers the user's default ringtone, then any valid ringtone. If both are null,
            // nothing plays.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(
                requireContext(), RingtoneManager.TYPE_RINGTONE
            ) ?: RingtoneManager.getValidRingtoneUri(requireContext())
            if (uri != null) {
                val r = RingtoneManager.getRingtone(requireContext(), uri)
                r.audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                r.play()
                ringtone = r
            }
        } catch (t: Throwable) {
            Log.e("CallScreenFragment", "System ringtone fallback failed to play: ${t.message}")
        }
    }

    private fun startSelectedRingtone(file: File, onFailure: () -> Unit) {
        val played = try {
            val player = MediaPlayer()
            @Suppress("DEPRECATION")
            player.setAudioStreamType(AudioManager.STREAM_RING)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(file.absolutePath)
            player.isLooping = true
            player.prepare()
            player.start()
            customRingtonePlayer = player
            true
        } catch (t: Throwable) {
            Log.e("CallScreenFragment", "Selected ringtone failed to play, falling back to default: ${t.message}")
            false
        }
        if (!played) onFailure()
    }

    private fun playRingbackTone(toneType: Int) {
        // Already playing this exact tone — keep it (don't restart / skip).
        if (activeRingbackToneType == toneType && ringbackToneGenerator != null) return
        stopRingingSounds()
        try {
            // The volume is on ToneGenerator's 0–100 scale, on the media stream rather than the
            // ring stream.
            val generator = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            generator.startTone(toneType)
            ringbackToneGenerator = generator
            activeRingbackToneType = toneType
            Log.d("CallScreenFragment", "Ringback tone $toneType playing on STREAM_MUSIC")
        } catch (t: Throwable) {
            // Log a failed start so a "no ringback" bug isn't invisible.
            Log.e("CallScreenFragment", "Ringback tone $toneType failed to start: ${t.message}", t)
        }
        // Safety net: if neither side ends the call, the ringback must not play forever.
        scheduleRingTimeoutGuard()
    }

    /** Caller's wait while the other end rings: ringback tone. */
    private fun startOutgoingRingback() = playRingbackTone(ToneGenerator.TONE_SUP_RINGTONE)

    /** Caller's call is being declined because the callee is already on another call. Brief busy. */
    private fun startBusyTone() = playRingbackTone(ToneGenerator.TONE_SUP_BUSY)

    /**
     * Phase 1 of the outgoing flow: the call is being placed (status "calling") but hasn't
     * actually started ringing yet. Emits a short placing-the-call tick while it lasts.
     */
    private fun startConnectingTicker() {
        // Repeated "calling" renders leave the running ticker alone instead of stacking a second
        // loop.
        if (connectingTickerJob?.isActive == true) return
        stopRingingSounds()
        connectingTickerJob = viewLifecycleOwner.lifecycleScope.launch {
            // The ToneGenerator constructor can throw a RuntimeException when no tone resources
            // are available. The ticker then ends silently, and because the job is no longer
            // active, the next "calling" render retries.
            val generator = try {
                ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            } catch (_: RuntimeException) {
                return@launch
            }
            try {
                while (isActive) {
                    // Each cycle plays a 150 ms beep and then waits 6 s, so the call gets one
                    // short tick about every 6 seconds. The delay is also where cancellation
                    // lands.
                    generator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                    delay(6_000)
                }
            } finally {
                // This runs on cancellation too, from stopConnectingTicker or from the view
                // lifecycle ending, so the generator is always released.
                generator.release()
            }
        }
    }

    private fun stopConnectingTicker() {
        // Cancelling runs the ticker's finally block, which releases its generator.
        connectingTickerJob?.cancel()
        connectingTickerJob = null
    }

}
