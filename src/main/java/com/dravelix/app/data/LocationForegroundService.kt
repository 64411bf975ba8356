package com.dravelix.app.data

private const val ACTION_ACTIVITY_TRANSITION = "com.dravelix.app.action.ACTIVITY_TRANSITION"
private const val ACTIVITY_TRANSITION_REQUEST_CODE = 5102
private const val CHANNEL_ID = "location_sharing"
private const val NOTIFICATION_ID = 5101

private const val CADENCE_FLOOR_MS = 4_000L
private const val CADENCE_SLOWDOWN_HOLD_MS = 90_000L
private const val POSSIBLY_STOPPED_WINDOW_MS = 5 * 60_000L

private const val CADENCE_TARGET_SPACING_M = 50
private const val MAX_TRUSTED_ACCURACY_M = 100f
private const val MOVEMENT_CONFIRM_DISTANCE_M = 30f
private const val MOVEMENT_CONFIRM_SPEED_MS = 0.5f

private val INITIAL_SPEC = RequestSpec(10_000L, 5_000L, 0f)

// Cadence bands: speed threshold (m/s) paired with its request spec, fastest first.
private val CADENCE_BANDS: List<Pair<Float, RequestSpec>> =
    listOf(
        8.33f to RequestSpec(4_000L, 4_000L, 0f),
        5.0f to RequestSpec(6_000L, 4_000L, 0f),
        3.33f to RequestSpec(10_000L, 5_000L, 0f),
        0f to RequestSpec(15_000L, 10_000L, 0f)
    )

/**
 * This is the 0f band (15 s / 10 s), so it follows that entry if the list is reordered or edited.
 */
private val MOVING_SPEC: RequestSpec = CADENCE_BANDS.last().second

private val STATIONARY_SPEC = RequestSpec(55_000L, 50_000L, 0f)

// No-trust timing tiers.
private val NO_TRUST_SPEC = RequestSpec(10_000L, 8_000L, 0f)
private const val NO_TRUST_MAX_DURATION_MS = 10 * 60_000L
