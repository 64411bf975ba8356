/*
 * Suspends until the given deferred completes and returns its Boolean, with no timeout of its own.
 */
package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

internal suspend fun VideoCallScreenFragment.awaitEpochAck(deferred: CompletableDeferred<Boolean>): Boolean {
    return deferred.await()
}
