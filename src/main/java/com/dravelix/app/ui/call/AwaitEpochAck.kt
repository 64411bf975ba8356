package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until [this] is completed and returns whether the epoch was acknowledged.
 */
internal suspend fun CompletableDeferred<Boolean>.awaitEpochAck(): Boolean = await()
