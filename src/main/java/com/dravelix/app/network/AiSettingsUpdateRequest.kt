/*
 * Mirrors AiSettings field for field, with the same defaults: instructions null and
 * subtitlesEnabled true when not given.
 */
package com.dravelix.app.network

data class AiSettingsUpdateRequest(
    val realtimeModel: String,
    val voice: String,
    val vadThreshold: Double,
    val prefixPaddingMs: Int,
    val silenceDurationMs: Int,
    val interruptResponse: Boolean,
    val createResponse: Boolean,
    val instructions: String? = null,
    val subtitlesEnabled: Boolean = true
)
