/*
 * Frames opaque media payloads with a 17-byte big-endian header so they can be sent over a byte
 * stream. encode builds a whole frame, and decodeOne parses one frame whose boundaries the caller
 * has already found, so buffering of partial reads stays outside this object.
 */
package com.dravelix.app.domain.tor

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Self-delimiting framing for media payloads sent over a TCP stream.
 *
 * Each frame is a fixed 17-byte big-endian header followed by the payload:
 *
 *     [length (4)] [sequence (4)] [timestampMs (4)] [version (1)] [keyEpoch (4)] [payload]
 *
 * Sequence and timestamp are truncated to their low 32 bits. The payload is treated as opaque
 * bytes and never interpreted here.
 */
object AudioFrameProtocol {
    const val VERSION_1: Byte = 1
    const val HEADER_SIZE = 17 // 4 (length) + 4 (sequence) + 4 (timestampMs) + 1 (version) + 4 (keyEpoch)

    /** Max accepted [payload] length on decode. */
    const val MAX_FRAME_BYTES = 4096

    data class Frame(val sequence: Long, val timestampMs: Long, val keyEpoch: Int, val payload: ByteArray)

    fun encode(sequence: Long, timestampMs: Long, keyEpoch: Int, payload: ByteArray): ByteArray {
        val buffer = ByteBuffer.allocate(HEADER_SIZE + payload.size).order(ByteOrder.BIG_ENDIAN)
        buffer.putInt(payload.size)
        /**
         * Masking keeps the low 32 bits, so sequence 0x1_0000_0005 is written as 5, and the
         * receiver sees values wrap after 2^32.
         */
        buffer.putInt((sequence and 0xFFFFFFFFL).toInt())
        buffer.putInt((timestampMs and 0xFFFFFFFFL).toInt())
        buffer.put(VERSION_1)
        buffer.putInt(keyEpoch)
        buffer.put(payload)
        return buffer.array()
    }

    /**
     * Decodes exactly one complete frame from [bytes]. [bytes] must contain one whole frame and
     * nothing else - callers are responsible for buffering partial reads. Returns null when [bytes]
     * is shorter than the header, on a negative or oversized length field, or on a length that
     * doesn't match [bytes].size exactly. The version byte is not checked.
     */
    fun decodeOne(bytes: ByteArray): Frame? {
        if (bytes.size < HEADER_SIZE) return null
        val buffer = ByteBuffer.wrap(bytes, 0, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
        val length = buffer.int
        if (length < 0 || length > MAX_FRAME_BYTES) return null
        // Reading back through the mask yields an unsigned value from 0 to 4294967295, so a
        // written int of -1 decodes as 4294967295 rather than -1.
        val sequence = buffer.int.toLong() and 0xFFFFFFFFL
        val timestampMs = buffer.int.toLong() and 0xFFFFFFFFL
        buffer.get() // version byte
        val keyEpoch = buffer.int
        // This check runs after the header fields are read, so a 17-byte header followed by 10
        // payload bytes passes only when length is 10. Any trailing or missing byte rejects the
        // whole frame.
        if (bytes.size != HEADER_SIZE + length) return null
        val payload = bytes.copyOfRange(HEADER_SIZE, HEADER_SIZE + length)
        return Frame(sequence, timestampMs, keyEpoch, payload)
    }
}
