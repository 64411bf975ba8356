/*
 * Wraps one text-to-speech speed, held as a string rather than a number.
 */
package com.dravelix.app.network

data class TtsSpeedRequest(val speed: String)
