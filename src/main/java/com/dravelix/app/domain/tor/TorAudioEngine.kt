/*
 * Holds private tuning for a Tor audio engine. It uses the same 24 kHz, 20 ms, 16-bit mono PCM and
 * 16 kbps Opus framing as the TLS path, with longer watchdog windows, higher default gains and
 * automatic gain control settings.
 */
package com.dravelix.app.domain.tor

import android.media.AudioFormat

private const val SAMPLE_RATE = 24000
private const val FRAME_SAMPLES = 480  // 20 ms @ 24 kHz
private const val CHUNK_MS = 20
private const val CHUNK_BYTES = FRAME_SAMPLES * 2  // 16-bit mono

private const val CHANNEL_IN = AudioFormat.CHANNEL_IN_MONO
private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

private const val OPUS_BITRATE = 16_000

private const val TOR_ALIVE_MARKER = "TOR_ALIVE"
private const val HEARTBEAT_INTERVAL_MS = 4_000L
private const val WATCHDOG_CHECK_INTERVAL_MS = 3_000L

private const val WATCHDOG_GRACE_MS = 12_000L
/**
 * The grace of 12 s and timeout of 15 s are longer than the TLS engine's 8 s and 12 s.
 */
private const val WATCHDOG_TIMEOUT_MS = 15_000L

private const val DEFAULT_MIC_GAIN = 12.75
private const val DEFAULT_PLAYBACK_GAIN = 4.5

// Automatic gain control tuning.
private const val AUTO_GAIN_ENABLED_DEFAULT = true
/**
 * 16384 is half of the 32767 peak of a signed 16-bit sample.
 */
private const val AGC_TARGET_RMS = 16384.0       // ~half-scale for a 16-bit signal
private const val AGC_SILENCE_RMS_FLOOR = 150.0  // below this, treat the frame as silence
private const val AGC_MAX_MULTIPLIER = 2.0       // hard ceiling so quiet speech isn't blasted
private const val AGC_MIN_MULTIPLIER = 0.4       // floor, so a sudden loud burst isn't over-cut
private const val AGC_ATTACK = 0.25              // how fast the multiplier rises toward target
private const val AGC_RELEASE = 0.03             // how fast it falls back when signal gets louder
