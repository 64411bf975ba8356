/*
 * Waits for the deferred's Boolean result, suspending until something completes it.
 */
package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitTorConnect(connectDeferred: CompletableDeferred<Boolean>) =
    connectDeferred.await()
