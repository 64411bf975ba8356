package com.dravelix.app.domain.httppolling

private const val SAMPLE_RATE = 24_000
// AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_OUT_MONO and AudioFormat.ENCODING_PCM_16BIT.
private const val CHANNEL_IN = 16
private const val CHANNEL_OUT = 4
private const val ENCODING = 2
private const val CHUNK_MS = 20
/**
 * 24 kHz over a 20 ms chunk gives 24000 * 20 / 1000 = 480 samples per frame.
 */
private const val FRAME_SAMPLES = SAMPLE_RATE * CHUNK_MS / 1000
/**
 * Two bytes per 16-bit mono sample, so 480 * 2 = 960 bytes per chunk.
 */
private const val CHUNK_BYTES = FRAME_SAMPLES * 2
/**
 * Three 20 ms frames make 60 ms of audio per batch.
 */
private const val FRAMES_PER_BATCH = 3
private const val MARKER_TIMEOUT = 0
private const val MARKER_RELAY_READY = 1
private const val MARKER_FRAMES = 2
private const val DEFAULT_PLAYBACK_GAIN = 2.0
private const val DEFAULT_MIC_GAIN = 1.0
private const val MAX_OPUS_PACKET_BYTES = 4000
private const val OPUS_BITRATE = 16_000
private const val MAX_FRAMES_TO_PLAY_PER_BATCH = 40
private const val CONNECT_TIMEOUT_SECONDS = 15L
private const val POLL_TIMEOUT_SECONDS = 25L
private const val ERROR_RETRY_DELAY_MS = 1_000L
private const val WATCHDOG_TIMEOUT_MS = 20_000L
private const val WATCHDOG_GRACE_MS = 8_000L
private const val WATCHDOG_CHECK_INTERVAL_MS = 3_000L
