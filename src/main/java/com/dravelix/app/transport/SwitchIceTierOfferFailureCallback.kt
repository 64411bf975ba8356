/*
 * Turns an error message into a null result for a waiting coroutine, ignored once inactive.
 */
package com.dravelix.app.transport

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class SwitchIceTierOfferFailureCallback(
    private val cont: CancellableContinuation<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (cont.isActive) cont.resume(null)
    }
}
