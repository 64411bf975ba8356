package com.dravelix.app.domain

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer

/**
 * Decodes Opus streams to PCM16 using Android MediaCodec.
 * Outputs PCM16 at the requested sample rate.
 */
internal class OpusMediaCodecDecoder(
    private val requestedSampleRate: Int,
    channels: Int
) {
    private val codec: MediaCodec
    /**
     * Starts at the requested rate; replaced only when the codec reports its output format, so no
     * resampling happens before that.
     */
    private var actualSampleRate: Int = requestedSampleRate
    private val bufferInfo = MediaCodec.BufferInfo()

    init {
        // Use requested sample rate for codec configuration
        val mime = MediaFormat.MIMETYPE_AUDIO_OPUS
        val format = MediaFormat.createAudioFormat(mime, requestedSampleRate, channels).apply {
            // Opus OpusHead (simplified header)
            val opusHead = buildOpusHead(channels, requestedSampleRate)
            setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(opusHead))
            // csd-1 and csd-2 are passed as zeroed 8-byte values
            setByteBuffer("csd-1", java.nio.ByteBuffer.wrap(ByteArray(8)))
            setByteBuffer("csd-2", java.nio.ByteBuffer.wrap(ByteArray(8)))
        }

        codec = MediaCodec.createDecoderByType(mime)
        codec.configure(format, null, null, 0)
        codec.start()
    }

    /**
     * Decode an Opus packet to PCM16.
     * If the codec outputs a different sample rate, the PCM is resampled to the requested one.
     * Returns null if no complete frame is ready yet.
     */
    fun decode(opusPacket: ByteArray): ByteArray? {
        // Queue input
        val inputIndex = codec.dequeueInputBuffer(10_000L)
        if (inputIndex >= 0) {
            val input = codec.getInputBuffer(inputIndex)
            input?.clear()
            input?.put(opusPacket)
            codec.queueInputBuffer(inputIndex, 0, opusPacket.size, 0, 0)
        }

        // Dequeue output PCM
        var outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000L)
        var out: ByteArray? = null

        // Every output buffer that is ready is taken, and their PCM is joined in order.
        while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Decoder reported actual output format (may differ from input)
                val outputFormat = codec.outputFormat
                actualSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                android.util.Log.d("OpusMediaCodecDecoder", "Output format changed - actual sample rate: $actualSampleRate (requested $requestedSampleRate)")
                // A format change carries no samples.
            } else if (outputIndex >= 0) {
                var pcm: ByteArray? = null
                val outputBuffer = codec.getOutputBuffer(outputIndex)
                // A zero-size buffer yields null, but it is still handed back below.
                if (outputBuffer != null && bufferInfo.size > 0) {
                    pcm = ByteArray(bufferInfo.size)
                    outputBuffer.get(pcm)

                    // Resample if codec output differs from requirement
                    if (actualSampleRate != requestedSampleRate) {
                        pcm = resamplePcm16(pcm, actualSampleRate, requestedSampleRate)
                    }
                }
                if (pcm != null) out = out?.plus(pcm) ?: pcm
                // Every dequeued index must be returned to the codec, whether or not data was copied,
                // or the codec runs out of output buffers.
                codec.releaseOutputBuffer(outputIndex, false)
            }
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0L)
        }

        return out
    }

    /**
     * Stop and release are guarded separately, so release still runs if stop throws.
     */
    fun release() {
        try { codec.stop() } catch (_: Exception) {}
        try { codec.release() } catch (_: Exception) {}
    }
}
