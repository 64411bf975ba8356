/*
 * Holds private tuning constants for a TLS-over-TCP audio engine: 24 kHz mono 16-bit PCM in 20 ms
 * frames, Opus at 16 kbps, mic and playback gains, heartbeat and watchdog timing, reconnect limits
 * and a liveness marker string.
 */
package com.dravelix.app.domain.tlstcp

import android.media.AudioFormat

private const val SAMPLE_RATE = 24000
private const val FRAME_SAMPLES = 480  // 20 ms @ 24 kHz
private const val CHUNK_MS = 20
/**
 * 480 samples at 2 bytes each gives 960 bytes per frame.
 */
private const val CHUNK_BYTES = FRAME_SAMPLES * 2  // 16-bit mono

private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

private const val OPUS_BITRATE = 16_000

private const val DEFAULT_MIC_GAIN = 1.0
private const val DEFAULT_PLAYBACK_GAIN = 2.0

private const val HEARTBEAT_INTERVAL_MS = 4_000L
private const val WATCHDOG_CHECK_INTERVAL_MS = 3_000L
private const val WATCHDOG_GRACE_MS = 8_000L
private const val WATCHDOG_TIMEOUT_MS = 12_000L

private const val MAX_RECONNECT_ATTEMPTS = 3
private const val RECONNECT_BACKOFF_MS = 1_500L

private const val MAX_OPUS_PACKET_BYTES = 4_000

private const val ALIVE_MARKER = "TIER5_ALIVE"
