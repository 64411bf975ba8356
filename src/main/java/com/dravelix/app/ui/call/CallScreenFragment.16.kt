package com.dravelix.app.ui.call

import android.content.res.Configuration
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.ToneGenerator
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.dravelix.app.databinding.FragmentCallBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CallScreenFragment : DialogFragment() {
    private var _binding: FragmentCallBinding? = null
    private var terminalStateReached = false
    private var ringtone: Ringtone? = null
    private var defaultRingtonePlayer: MediaPlayer? = null
    private var customRingtonePlayer: MediaPlayer? = null
    private var ringbackToneGenerator: ToneGenerator? = null
    private var activeRingbackToneType: Int? = null
    private var callAcceptedAtMs: Long = 0
    private var callTimerJob: Job? = null
    private var ringTimeoutGuardJob: Job? = null
    private var translationTimerJob: Job? = null
    private var translationActiveSinceMs: Long? = null
    private var translationAccumulatedMs: Long = 0

    private fun stopRingingSounds() {
        stopConnectingTicker()
        // Each source is stopped in its own runCatching so one failing release does not skip the
        // others; every field is still cleared.
        runCatching {
            ringtone?.let { current ->
                if (current.isPlaying) {
                    current.stop()
                }
            }
        }
        ringtone = null
        runCatching {
            defaultRingtonePlayer?.let { player ->
                if (player.isPlaying) player.stop()
                player.release()
            }
        }
        defaultRingtonePlayer = null
        runCatching {
            customRingtonePlayer?.let { player ->
                if (player.isPlaying) player.stop()
                player.release()
            }
        }
        customRingtonePlayer = null
        runCatching {
            ringbackToneGenerator?.stopTone()
            ringbackToneGenerator?.release()
        }
        ringbackToneGenerator = null
        activeRingbackToneType = null
        ringTimeoutGuardJob?.cancel()
        ringTimeoutGuardJob = null
    }

    private fun scheduleRingTimeoutGuard() {
        ringTimeoutGuardJob?.cancel()
        // Tied to the view lifecycle, so the guard dies with the view; viewLifecycleOwner throws
        // if no view exists yet.
        ringTimeoutGuardJob =
            viewLifecycleOwner.lifecycleScope.launch {
                // Fires once, 62 seconds after the last call to this method, unless
                // stopRingingSounds or a reschedule cancels it first.
                delay(62_000L)
                // Skips the timeout if the fragment is detached or another terminal state was
                // already rendered.
                if (isAdded && !terminalStateReached) {
                    // The cancel of ringTimeoutGuardJob inside this call reaches this same
                    // coroutine, but cancellation only takes effect at its next suspension, so
                    // renderTerminalState still runs.
                    stopRingingSounds()
                    renderTerminalState("timeout")
                }
            }
    }

    private fun startCallTimer() {
        // Repeated starts keep the first start time instead of resetting the display.
        if (callTimerJob != null) return
        callAcceptedAtMs = System.currentTimeMillis()
        _binding?.callTimerText?.visibility = View.VISIBLE
        callTimerJob =
            viewLifecycleOwner.lifecycleScope.launch {
                while (isActive) {
                    _binding?.let { binding ->
                        val elapsed = (System.currentTimeMillis() - callAcceptedAtMs) / 1000
                        val minutes = elapsed / 60
                        val seconds = elapsed % 60
                        binding.callTimerText.text = String.format("%02d:%02d", minutes, seconds)
                    }
                    // Delay after rendering, so the text appears at once instead of after one
                    // second.
                    delay(1_000L)
                }
            }
    }

    private fun stopCallTimer() {
        callTimerJob?.cancel()
        callTimerJob = null
        _binding?.let { binding ->
            binding.callTimerText.text = ""
            binding.callTimerText.visibility = View.GONE
        }
    }

    // Re-fits the audio meters after the next layout pass, then the modal extras.
    private fun refitAudioMeters() {
        binding.audioMetersContainer.post { if (_binding != null) stretchAudioMeters() }
        fitModalExtras()
    }

    // Applies the modal orientation after layout, then fits the modal sizes to the
    // inner width of the translation feed's grandparent one frame later.
    private fun fitModalExtras() {
        binding.callConnectedContent.post {
            if (_binding == null) return@post
            applyModalOrientation()
            // Posted again so the sizes are read after the layout that applyModalOrientation
            // triggers.
            binding.callConnectedContent.post {
                if (_binding == null) return@post
                val parent: ViewParent? = binding.translationFeedSection.parent
                // Without a View grandparent the width is 0, and fitModalSizes then leaves the
                // feed width alone.
                val modalView: View? = parent?.parent as? View
                val modalInnerWidth =
                    (modalView?.width ?: 0) - (modalView?.paddingLeft ?: 0) - (modalView?.paddingRight ?: 0)
                fitModalSizes(modalInnerWidth)
            }
        }
    }

    // Caps the card width by orientation and screen width (landscape 760dp, wide
    // screens 520dp, otherwise uncapped) and scales the avatar and detail text.
    private fun adaptModalToFormFactor() {
        val dm = resources.displayMetrics
        val density = dm.density
        val screenWidthDp = dm.widthPixels / density
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val roomyScreen = screenWidthDp >= 600f
        val maxWidthDp = when {
            landscape -> 760f
            roomyScreen -> 520f
            else -> Float.MAX_VALUE
        }

        val host = binding.callConnectedCard
        val lp = host.layoutParams as? FrameLayout.LayoutParams
        if (lp != null) {
            val available = binding.callConnectedContent.width - lp.marginStart - lp.marginEnd
            // MAX_VALUE maps to Int.MAX_VALUE, which can never be narrower than the available
            // width, so the card fills it. At density 2, the 520dp cap is 1040px and is used only
            // when more than 1040px is available.
            val targetWidth = if (maxWidthDp == Float.MAX_VALUE) {
                Int.MAX_VALUE
            } else {
                (maxWidthDp * density).toInt()
            }
            // Use the cap only when it is narrower than the available width; otherwise fill it.
            val resolvedWidth = if (available > 0 && targetWidth < available) targetWidth
                else ViewGroup.LayoutParams.MATCH_PARENT
            // Layout params are reassigned only on change, since each assignment requests another
            // layout.
            if (lp.width != resolvedWidth || lp.gravity != Gravity.CENTER) {
                lp.width = resolvedWidth
                lp.gravity = Gravity.CENTER
                host.layoutParams = lp
            }
        }

        val avatarPx = ((if (roomyScreen) 76 else 56) * density).toInt()
        listOf(binding.callAvatarInitial, binding.callAvatarPhoto).forEach { avatar ->
            val avatarLp = avatar.layoutParams
            // Width and height are always set together, so checking width alone is enough.
            if (avatarLp.width != avatarPx) {
                avatarLp.width = avatarPx
                avatarLp.height = avatarPx
                avatar.layoutParams = avatarLp
            }
        }

        // These sizes are in sp.
        binding.callDetailText.textSize = if (roomyScreen) 30f else 24f
    }

    private fun fitModalSizes(contentWidth: Int) {
        adaptModalToFormFactor()
        if (contentWidth > 0) {
            val feed = binding.translationFeedSection
            val lp = feed.layoutParams
            if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                feed.layoutParams = lp
            }
        }

        // Keeps the host at least 160dp taller than the connected content.
        val floor = ((resources.displayMetrics.density * 160).toInt() +
            binding.callConnectedContent.height)
        if (binding.callConnectedHost.minimumHeight != floor) {
            binding.callConnectedHost.minimumHeight = floor
        }
    }

    // Sizes the meters and the regulator block from the tactile panel's measured width.
    private fun stretchAudioMeters() {
        val panel = binding.callTactilePanel
        // Posted so the panel's width is measured; a width of 0 still yields the 112dp floor.
        panel.post {
            if (_binding == null) return@post
            val density = resources.displayMetrics.density
            // The panel's vertical padding, top and bottom.
            val pad = panel.paddingTop + panel.paddingBottom
            val floor = (112 * density).toInt()
            // Clamped to [112dp, 260dp], and to at most 40% of the screen height
            // (but never below the 112dp floor).
            val heightFit = (resources.displayMetrics.heightPixels * 0.40f).toInt()
            val ceiling = heightFit.coerceAtLeast(floor)
            // At density 2, a 600px panel with 32px padding gives 600 - 32 - 100 = 468, within
            // [224, 520] and under a 640px cap from a 1600px-high screen.
            val size = (panel.width - pad - (50 * density).toInt()).coerceIn(floor, (260 * density).toInt())
                .coerceAtMost(ceiling)
            fun bar(it: View) {
                val lp = it.layoutParams
                lp.height = size
                it.layoutParams = lp
            }
            bar(binding.micMeterTrackFrame)
            bar(binding.micSeekBarFrame)
            // The gain seek bar's length is set through its width.
            val bar = binding.micGainSeekBar
            val barLp = bar.layoutParams
            barLp.width = size
            bar.layoutParams = barLp
            val block = binding.regulatorsBlock
            val blockLp = block.layoutParams
            // The block is kept 40dp taller than the bars.
            blockLp.height = size + (40 * density).toInt()
            blockLp.width = (166 * density).toInt()
            block.layoutParams = blockLp
        }
    }

    private fun ensureTranslationTimerTicking() {
        if (translationTimerJob != null) return
        _binding?.translationTimerText?.visibility = View.VISIBLE
        translationTimerJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                _binding?.let { binding ->
                    val activeNow = translationActiveSinceMs?.let { it ->
                        System.currentTimeMillis() - it
                    } ?: 0L
                    // Total is the paused time already banked plus the span running now.
                    val totalMs = translationAccumulatedMs + activeNow
                    val seconds = totalMs / 1000
                    binding.translationTimerText.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
                }
                delay(1_000L)
            }
        }
    }

    private fun setTranslationTimerActive(active: Boolean) {
        if (active) {
            // A repeated activation keeps the running span instead of restarting it.
            if (translationActiveSinceMs == null) translationActiveSinceMs = System.currentTimeMillis()
        } else {
            // Deactivation banks the running span so the display freezes at the total.
            translationActiveSinceMs?.let { translationAccumulatedMs += System.currentTimeMillis() - it }
            translationActiveSinceMs = null
        }
    }

    private fun stopTranslationTimer() {
        // The span is banked before the total is zeroed, so nothing carries into the next call.
        setTranslationTimerActive(false)
        translationTimerJob?.cancel()
        translationTimerJob = null
        translationAccumulatedMs = 0L
        _binding?.let { binding ->
            binding.translationTimerText.text = ""
            binding.translationTimerText.visibility = View.GONE
        }
    }

}
