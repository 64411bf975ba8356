/*
 * Waits on the given deferred and returns its Boolean once it is completed.
 */
package com.dravelix.app.ui.call

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitTlsTcpAck(ack: CompletableDeferred<Boolean>): Boolean {
    return ack.await()
}
