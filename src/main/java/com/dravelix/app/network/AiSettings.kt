/*
 * One set of realtime model settings; instructions defaults to null and subtitlesEnabled to true
 * when omitted.
 */
package com.dravelix.app.network

data class AiSettings(
    val realtimeModel: String,
    val voice: String,
    val vadThreshold: Double,
    val prefixPaddingMs: Int,
    val silenceDurationMs: Int,
    val interruptResponse: Boolean,
    val createResponse: Boolean,
    val instructions: String? = null,
    val subtitlesEnabled: Boolean = true,
)
