package com.dravelix.app.transport

/** Minimum spacing between failover attempts, to prevent flapping. */
private const val FAILOVER_ATTEMPT_INTERVAL_MS = 2 * 60 * 1000L
/** How often the home server is re-checked. */
private const val HOME_CHECK_INTERVAL_MS = 60 * 60 * 1000L
/** Number of liveness probes per check. */
private const val LIVENESS_PROBE_ATTEMPTS = 3
/** Time between consecutive liveness probes. */
private const val LIVENESS_PROBE_SPACING_MS = 3_000L
/** How long a server must be confirmed absent continuously before failover
 *  is considered, so a brief hiccup never triggers a migration. */
private const val SERVER_ABSENT_CONFIRM_MS = 3 * 60 * 1000L
