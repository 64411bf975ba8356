/*
 * Suspends until the deferred completes, then returns its Boolean; rethrows if completed
 * exceptionally.
 */
package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitHttpPollingAck(ack: CompletableDeferred<Boolean>): Boolean {
    return ack.await()
}
