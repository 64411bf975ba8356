/*
 * Resumes a waiting coroutine with the offer SDP, unless it already finished or was cancelled.
 */
package com.dravelix.app.transport

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class TryRestartOfferSdpCallback(
    private val cont: CancellableContinuation<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (cont.isActive) cont.resume(it)
    }
}
