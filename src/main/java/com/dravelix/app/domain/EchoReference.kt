package com.dravelix.app.domain

import kotlin.math.max
import kotlin.math.min

/**
 * Ring buffer holding the played-out signal the echo canceller learns from.
 */
class EchoReference(private val capacity: Int = 96000) {
    private val ring = ShortArray(capacity)
    /**
     * These are absolute sample counts and the ring index is count modulo capacity, so samples
     * older than capacity are overwritten.
     */
    private var written = 0L
    private var delivered = 0L

    /** Feed PCM16 (little-endian) that was played out. */
    @Synchronized
    fun onPlayed(pcm: ByteArray) {
        // An odd trailing byte is ignored.
        val samples = pcm.size / 2
        for (i in 0 until samples) {
            val seq = written + i
            val idx = (seq % capacity).toInt()
            val lo = pcm[i * 2].toInt() and 0xff
            val hi = pcm[i * 2 + 1].toInt() shl 8
            // The sign-extended high byte is cut back to 16 bits; bytes 0x34, 0x12 give 0x1234.
            ring[idx] = (hi or lo).toShort()
        }
        written += samples
    }

    /**
     * Returns the next reference frame of [frameSize] samples, reading no
     * further than [headFrames] or what has been written. Missing samples are
     * left as silence. If the read position is ahead of the head or more than
     * six frames behind it, it is reset to one frame before the head.
     */
    @Synchronized
    fun nextFrame(headFrames: Long, frameSize: Int): ShortArray {
        val out = ShortArray(frameSize)
        // Never read beyond what was actually written.
        val safeHead = min(headFrames, written)
        // Lagging more than six frames (2880 samples at 480 per frame) jumps the reader to one
        // frame behind the head.
        if (safeHead < delivered || safeHead - delivered > frameSize * 6L) {
            delivered = max(0L, safeHead - frameSize)
        }
        // When fewer than frameSize samples are available, the frame ends in zeros.
        val available = (safeHead - delivered).toInt().coerceIn(0, frameSize)
        for (i in 0 until available) {
            out[i] = ring[((delivered + i) % capacity).toInt()]
        }
        delivered += available
        return out
    }
}
