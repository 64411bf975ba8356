/*
 * Packs one video frame into a fixed 22-byte big-endian header followed by its payload, and parses
 * such a buffer back into a Frame. encode writes the header fields in the documented order and
 * then the payload. decodeOne reads them back in the same order, returns null for short input, an
 * out-of-range length or a size mismatch, and copies the payload into a new array. The two methods
 * share only the constants, so any change to a field's width or order must be made in both.
 */
package com.dravelix.app.domain.tor

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Length-prefixed binary framing for video frames.
 *
 *   bytes 0..3   payloadLength (BE int32, max [MAX_FRAME_BYTES])
 *   bytes 4..7   sequence (BE uint32)
 *   bytes 8..11  timestampMs (BE uint32)
 *   byte  12     flags (bit 0 = keyframe)
 *   byte  13     version (== [VERSION_1])
 *   bytes 14..17 targetFps (BE int32)
 *   bytes 18..21 keyEpoch (BE int32)
 *   bytes 22..   payload
 */
object VideoFrameProtocol {
    /**
     * The field widths sum to 22 bytes, so the payload always starts at offset 22.
     */
    const val HEADER_SIZE: Int = 4 + 4 + 4 + 1 + 1 + 4 + 4
    const val MAX_FRAME_BYTES: Int = 256 * 1024
    const val FLAG_KEYFRAME: Int = 1
    const val VERSION_1: Byte = 1

    data class Frame(
        val sequence: Long,
        val timestampMs: Long,
        val isKeyframe: Boolean,
        val targetFps: Int,
        val keyEpoch: Int,
        val payload: ByteArray
    )

    fun encode(
        sequence: Long,
        timestampMs: Long,
        isKeyframe: Boolean,
        targetFps: Int,
        keyEpoch: Int,
        payload: ByteArray
    ): ByteArray {
        val total = HEADER_SIZE + payload.size
        val buffer = ByteBuffer.allocate(total).order(ByteOrder.BIG_ENDIAN)
        buffer.putInt(payload.size)
        /**
         * Only the low 32 bits are kept, so a sequence of 4294967301 (2^32 + 5) is sent as 5;
         * timestamps wrap the same way.
         */
        buffer.putInt((sequence and 0xFFFFFFFFL).toInt())
        buffer.putInt((timestampMs and 0xFFFFFFFFL).toInt())
        buffer.put(if (isKeyframe) FLAG_KEYFRAME.toByte() else 0)
        buffer.put(VERSION_1)
        buffer.putInt(targetFps)
        buffer.putInt(keyEpoch)
        buffer.put(payload)
        return buffer.array()
    }

    fun decodeOne(bytes: ByteArray): Frame? {
        if (bytes.size < HEADER_SIZE) return null
        val header = ByteBuffer.wrap(bytes, 0, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
        val len = header.int
        // Rejects a length that reads as negative (top bit set) or is above 262144, before the
        // payload is touched.
        if (len < 0 || len > MAX_FRAME_BYTES) return null
        val sequence = header.int.toLong() and 0xFFFFFFFFL
        val timestampMs = header.int.toLong() and 0xFFFFFFFFL
        val flags = header.get().toInt() and 0xFF
        @Suppress("UNUSED_VARIABLE")
        val version = header.get().toInt() and 0xFF
        val fps = header.int
        val epoch = header.int
        // The size must equal the header plus the length exactly, so a 10-byte payload needs 32
        // bytes; trailing or missing bytes give null.
        if (bytes.size != HEADER_SIZE + len) return null
        return Frame(
            sequence = sequence,
            timestampMs = timestampMs,
            isKeyframe = (flags and FLAG_KEYFRAME) != 0,
            targetFps = fps,
            keyEpoch = epoch,
            payload = bytes.copyOfRange(HEADER_SIZE, HEADER_SIZE + len)
        )
    }
}
