package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until [this] is completed and returns whether the epoch was acknowledged.
 */
internal suspend fun CompletableDeferred<Boolean>.awaitEpochAck(): Boolean = await()

/*
 * Suspends until the given deferred completes and returns its Boolean, with no timeout of its own.
 */
internal suspend fun VideoCallScreenFragment.awaitEpochAck(deferred: CompletableDeferred<Boolean>): Boolean {
    return deferred.await()
}
