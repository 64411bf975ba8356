/*
 * Suspends until the given deferred completes and returns its Boolean.
 */
package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitConnected(deferred: CompletableDeferred<Boolean>): Boolean {
    val result = deferred
    return result.await()
}
