/*
 * Suspends until the deferred connect result completes, then returns it.
 */
package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitConnectResult(deferred: CompletableDeferred<Boolean>): Boolean {
    return deferred.await()
}
