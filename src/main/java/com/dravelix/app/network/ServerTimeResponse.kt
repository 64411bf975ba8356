/*
 * Holds server time as text plus epoch millis; default 0 matches real zero.
 */
package com.dravelix.app.network

data class ServerTimeResponse(
    val now: String? = null,
    val epochMs: Long = 0L
)
