/*
 * Converts 16-bit PCM between sample rates and builds the OpusHead header that an Opus track
 * carries as codec-private data.
 */
package com.dravelix.app.domain

/** Nearest-neighbour resampler for 16-bit PCM. */
fun resamplePcm16(
    input: ByteArray,
    fromRate: Int,
    toRate: Int,
): ByteArray {
    if (fromRate == toRate) return input
    val inSamples = input.size / 2
    // Long arithmetic avoids overflow; for example, 960 samples going from 48000 to 16000 gives
    // 960*16000/48000 = 320.
    val outSamples = (inSamples.toLong() * toRate / fromRate).toInt()
    val output = ByteArray(outSamples * 2)
    for (i in 0 until outSamples) {
        // Floor mapping picks the input sample at or before the output position, so in that
        // example output 1 reads input 3.
        val srcIdx = (i.toLong() * fromRate / toRate).toInt().coerceIn(0, inSamples - 1)
        output[i * 2] = input[srcIdx * 2]
        output[i * 2 + 1] = input[srcIdx * 2 + 1]
    }
    return output
}

/** 19-byte RFC 7845 OpusHead codec-private data. */
fun buildOpusHead(
    channels: Int,
    sampleRate: Int,
): ByteArray {
    val head = ByteArray(19)
    val magic = "OpusHead".toByteArray(Charsets.US_ASCII)
    magic.copyInto(head, 0)
    head[8] = 1 // version
    head[9] = channels.toByte()
    head[10] = 0
    head[11] = 0 // pre-skip
    // The rate is stored little-endian, lowest byte first.
    head[12] = (sampleRate and 0xff).toByte()
    head[13] = ((sampleRate shr 8) and 0xff).toByte()
    head[14] = ((sampleRate shr 16) and 0xff).toByte()
    head[15] = ((sampleRate shr 24) and 0xff).toByte() // input sample rate
    head[16] = 0
    head[17] = 0 // output gain
    head[18] = 0 // mapping family
    return head
}
