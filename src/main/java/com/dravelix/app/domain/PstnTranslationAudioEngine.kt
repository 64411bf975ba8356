package com.dravelix.app.domain

import android.media.AudioFormat

private const val SAMPLE_RATE = 24_000
private const val CHUNK_MS = 20
/**
 * 24000 samples/s * 2 bytes * 20 ms / 1000 = 960 bytes per mono chunk.
 */
private const val CHUNK_BYTES = SAMPLE_RATE * 2 * CHUNK_MS / 1000
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

private const val TARGET_SPEECH_RMS = 4000.0
private const val SPEECH_RMS_FLOOR = 150.0
private const val MIN_AUTO_GAIN = 1.0
private const val MAX_AUTO_GAIN = 12.0
private const val DEFAULT_TRANSLATED_GAIN = 1.8

private const val LOUDNESS_BOOST_MILLIBELS = 1000

private const val PLAYING_HOLD_MS = 600L

private const val AUDIO_TAG_TRANSLATED: Byte = 0x02

// Scales little-endian PCM16 samples by gain, clipping to the 16-bit range.
private fun applyGain(pcm: ByteArray, gain: Double): ByteArray {
    // A gain of exactly 1.0 returns the same array, not a copy.
    if (gain == 1.0) {
        return pcm
    }
    val output = ByteArray(pcm.size)
    var index = 0
    // A trailing odd byte is not copied and stays zero in the output.
    while (index + 1 < pcm.size) {
        // The low byte is masked to stop sign extension; the high byte keeps the sign. Gain 2.0 on
        // 20000 gives 40000, clipped to 32767.
        val sample = (((pcm[index + 1].toInt() shl 8) or (pcm[index].toInt() and 0xFF)).toShort() * gain).toInt()
        val clipped = sample.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        output[index] = (clipped and 0xFF).toByte()
        output[index + 1] = ((clipped shr 8) and 0xFF).toByte()
        index += 2
    }
    return output
}
