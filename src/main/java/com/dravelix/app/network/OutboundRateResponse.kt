package com.dravelix.app.network

// ── Outbound Rate ─────────────────────────────────────────────
data class OutboundRateResponse(
    val ratePerMinute: Double,
    val currency: String,
    val country: String?,
    val category: String? = null,
    val approximate: Boolean = false
)
