package com.dravelix.app.domain

/**
 * Acoustic echo canceller with an adaptive FIR filter (NLMS).
 *
 * Against the played-out reference signal it learns the echo path per tap and
 * subtracts a synthesized echo from the mic signal. The residual is passed
 * through, except for a smooth per-frame gain that ramps down (never to zero)
 * while clean echo without near-end speech is detected.
 */
class EchoCanceller(
    private val taps: Int = 2048,
    private val frameSize: Int = 480,                   // samples per frame
    private val stepSize: Float = 0.5f                  // NLMS step
) {
    private val weights = FloatArray(taps)
    /**
     * Holds the last taps reference samples followed by the current frame, so index taps + n is
     * this frame's sample n.
     */
    private val hist = FloatArray(taps + frameSize)

    // Number of frames since the reference was last active. Once the reference
    // has been quiet for longer than the filter length, the mic is passed
    // straight through.
    private var framesSinceReference = Int.MAX_VALUE / 2

    // Smoothed residual suppression gain in [SUPPRESSED_GAIN..1]. Each frame it
    // moves toward its target, closing faster than it reopens; when the
    // reference stops it returns to 1 (pass-through).
    private var suppress = 1f
    private val doubleTalkThreshold = 1.0f
    private var doubleTalkHang = 0

    /**
     * Frames must arrive in stream order, since history, weights and gain carry over between
     * calls.
     */
    fun process(mic: ShortArray, reference: ShortArray?): ShortArray {
        require(mic.size == frameSize) { "frame must be $frameSize samples" }

        // Shift the history and append this frame's reference samples.
        System.arraycopy(hist, frameSize, hist, 0, taps)
        var refPower = 0.0
        for (n in 0 until frameSize) {
            // A null or short reference is padded with silence.
            val r = if (reference != null && n < reference.size) {
                reference[n].toFloat()
            } else {
                0f
            }
            hist[taps + n] = r
            refPower += r * r
        }
        val refRms = kotlin.math.sqrt(refPower / frameSize)
        // Track reference liveness by frame RMS.
        if (refRms > REFERENCE_ACTIVE_RMS) {
            framesSinceReference = 0
        } else if (framesSinceReference < Int.MAX_VALUE / 2) {
            framesSinceReference++
        }
        // Grace period of roughly one filter length of quiet frames before the
        // reference is treated as stopped.
        val warmupFrames = taps / frameSize + 2
        // With the defaults, 2048 / 480 + 2 = 6, so the seventh quiet frame passes the caller's
        // own mic array back and leaves the weights untouched.
        if (framesSinceReference > warmupFrames) {
            // Reference stopped: converge gain back to pass-through.
            suppress += (1f - suppress) * 0.5f
            return mic
        }

        // The peak covers the whole history, including this frame, and sets the double-talk level.
        var peakRef = 0f
        for (n in 0 until hist.size) {
            val a = kotlin.math.abs(hist[n])
            if (a > peakRef) peakRef = a
        }

        val out = ShortArray(frameSize)
        // Reference energy over the taps window of the first sample; updated
        // per sample as a sliding sum.
        var energy = 0.0
        for (t in 0 until taps) {
            val v = hist[taps - t]
            energy += v * v
        }

        // Per-sample: if the near end is loud relative to the reference peak,
        // freeze adaptation for the rest of the frame (double-talk) and hold it
        // for a few frames.
        var doubleTalk = doubleTalkHang > 0
        var echoEnergy = 0.0
        var residualEnergy = 0.0
        for (n in 0 until frameSize) {
            val base = taps + n
            var yhat = 0f
            for (t in 0 until taps) {
                yhat += weights[t] * hist[base - t]
            }
            val nearSample = mic[n].toFloat()
            val e = nearSample - yhat                        // residual = echo removed
            echoEnergy += yhat * yhat
            residualEnergy += e * e
            out[n] = e.coerceIn(-32767f, 32767f).toInt().toShort()

            // This fires when a near-end sample is louder than any reference sample in the window;
            // once set, adaptation stays frozen for the rest of the frame.
            if (kotlin.math.abs(nearSample) > doubleTalkThreshold * peakRef &&
                peakRef > 0f
            ) {
                doubleTalkHang = DOUBLE_TALK_HANG_FRAMES
                doubleTalk = true
            }

            if (!doubleTalk) {
                // NLMS: stepSize = μ, denominator energy + regularisation ε
                val mu = stepSize * e / (energy.toFloat() + REGULARISATION)
                for (t in 0 until taps) {
                    weights[t] += mu * hist[base - t]
                }
            }
            if (n + 1 < frameSize) {
                // Slide the window one sample by adding the newest sample and dropping the oldest;
                // rounding drift below zero is clamped.
                energy += hist[base + 1] * hist[base + 1] -
                    hist[base + 1 - taps] * hist[base + 1 - taps]
                if (energy < 0) energy = 0.0
            }
        }

        // A trigger sets 6 and this drops it to 5, so the next five frames stay frozen unless it
        // is retriggered.
        if (doubleTalkHang > 0) doubleTalkHang--

        // Clean-echo suppression: a smoothed gain, applied only when the
        // predicted echo is strong, the residual is small relative to it and
        // there is no double-talk.
        val predicted = echoEnergy > frameSize * ECHO_PRESENT_ENERGY &&
            residualEnergy < echoEnergy * RESIDUAL_RATIO
        // With 480-sample frames, the predicted echo energy must exceed 192000, a mean of 400 per
        // sample.
        val gateOn = !doubleTalk && predicted
        val target = if (gateOn) SUPPRESSED_GAIN else 1f
        // Hysteresis: close faster than reopen.
        suppress += (target - suppress) * (if (target < suppress) 0.7f else 0.5f)
        // Closing from 1 toward 0.05, the gain goes 0.335 and then 0.1355; reopening halves the
        // gap and never reaches exactly 1, hence the 0.999 cutoff.
        if (suppress < 0.999f) {
            for (n in 0 until frameSize) {
                out[n] = (out[n] * suppress).toInt().toShort()
            }
        }
        return out
    }

    companion object {
        private const val REGULARISATION = 1000f
        private const val DOUBLE_TALK_HANG_FRAMES = 6
        // Frame RMS above which the reference counts as active.
        private const val REFERENCE_ACTIVE_RMS = 60.0
        // Predicted echo energy per sample and residual/echo ratio that must
        // both hold before suppression is applied.
        private const val ECHO_PRESENT_ENERGY = 400.0
        private const val RESIDUAL_RATIO = 0.30
        // Residual attenuation during suppression: about -26 dB, not a mute.
        private const val SUPPRESSED_GAIN = 0.05f
    }
}
