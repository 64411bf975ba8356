package com.dravelix.app.transport

/**
 * With 5s between tries, the 300s budget allows at most 60 retries.
 */
private const val AUTO_LADDER_RETRY_BUDGET_MS = 300_000L
private const val AUTO_LADDER_RETRY_INTERVAL_MS = 5_000L
private const val HEALTHY_PING_INTERVAL_MS = 5_000L
private const val INITIAL_CONNECT_WATCHDOG_MS = 20_000L
private const val MANUAL_ICE_SWITCH_MIN_WAIT_MS = 20_000L
private const val RESET_RECONNECT_TIMEOUT_MS = 45_000L
private const val SAME_TIER_RETRY_INTERVAL_MS = 15_000L
private const val SERVER_PING_INTERVAL_MS = 3_000L
private const val TIER1_PRIORITY_WINDOW_MS = 10_000L
