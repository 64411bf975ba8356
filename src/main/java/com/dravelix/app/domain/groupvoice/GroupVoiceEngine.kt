/*
 * Fixes the group voice audio format and timing: 24 kHz mono 16-bit PCM in 20 ms frames, plus
 * Opus, timeout, reconnect and gain constants.
 */
package com.dravelix.app.domain.groupvoice

import android.media.AudioFormat

private const val SAMPLE_RATE = 24_000
private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
private const val CHUNK_MS = 20
/**
 * 24000 × 20 / 1000 = 480 samples.
 */
private const val FRAME_SAMPLES = SAMPLE_RATE * CHUNK_MS / 1000 // 480 mono shorts
/**
 * Two bytes per 16-bit sample, so 480 × 2 = 960 bytes.
 */
private const val CHUNK_BYTES = FRAME_SAMPLES * 2
private const val OPUS_BITRATE = 16_000
private const val MAX_OPUS_PACKET_BYTES = 4000
private const val MAX_PREROLL_FRAMES = 100 // ~2 s at 20 ms/frame

private const val FLOOR_REQUEST_TIMEOUT_MS = 2000L
private const val RECONNECT_DELAY_MS = 6000L
private const val DEFAULT_PLAYBACK_GAIN = 1.0
private const val SIGNAL_TONE_GAIN = 0.35
private const val NOISE_GATE_FLOOR_GAIN = 0.12
private const val END_OF_TRANSMISSION_GAIN = 0.06
private const val ENTRY_CHIME_GAIN = 0.26249999999999996
private const val EXIT_CHIME_GAIN = 0.0875

private const val NOISE_GATE_SPEECH_MULTIPLIER = 3.0
private const val NOISE_FLOOR_RISE_MULTIPLIER = 1.5
