package com.dravelix.app.domain

import android.media.AudioFormat

private const val SAMPLE_RATE = 24_000
private const val CHUNK_MS = 20
/**
 * 24000 * 2 * 20 / 1000 = 960 bytes per 20 ms chunk.
 */
private const val CHUNK_BYTES = SAMPLE_RATE * 2 * CHUNK_MS / 1000
private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

private const val ACTIVE_SPEECH_RMS = 250.0

private const val TARGET_SPEECH_RMS = 4_000.0
private const val SPEECH_RMS_FLOOR = 150.0
private const val MIN_AUTO_GAIN = 1.0
private const val MAX_AUTO_GAIN = 12.0

/**
 * 24000 * 20 / 1000 = 480 samples per frame, which is CHUNK_BYTES / 2.
 */
private const val FRAME_SAMPLES = SAMPLE_RATE * CHUNK_MS / 1000

private const val OPUS_BITRATE = 16_000
private const val MAX_OPUS_PACKET_BYTES = 4000

private const val SPEECH_IDLE_MS = 600L

private const val STALL_MS = 1500L

private const val ECHO_GUARD_ENABLED = false
private const val ECHO_GUARD_MS = 900L

private const val EXTERNAL_MIC_SILENCE_MS = 3_000L

private const val AUDIO_TAG_ORIGINAL: Byte = 0x01
private const val AUDIO_TAG_TRANSLATED: Byte = 0x02
