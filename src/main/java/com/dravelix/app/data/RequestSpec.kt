package com.dravelix.app.data

/** Location request parameters: update interval, fastest update interval and minimum displacement. */
internal data class RequestSpec(
    val intervalMs: Long,
    val minUpdateIntervalMs: Long,
    val minDisplacementM: Float
)
