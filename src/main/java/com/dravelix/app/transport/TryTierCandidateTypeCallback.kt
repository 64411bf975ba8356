/*
 * Resumes a waiting coroutine with a nullable candidate type, ignoring calls once it is inactive.
 */
package com.dravelix.app.transport

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class TryTierCandidateTypeCallback(
    private val cont: CancellableContinuation<String?>,
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        if (cont.isActive) cont.resume(s)
    }
}
