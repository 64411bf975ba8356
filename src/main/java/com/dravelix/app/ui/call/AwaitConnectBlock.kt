/*
 * Suspends until the shared connect deferred completes, then returns its true or false result.
 */
package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

internal class AwaitConnectBlock(private val connectDeferred: CompletableDeferred<Boolean>) {
    suspend fun run(): Boolean = connectDeferred.await()
}
