/*
 * Resumes a waiting coroutine with the Boolean passed in.
 */
package com.dravelix.app.ui.call

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ResumeOnConfirm(private val cont: CancellableContinuation<Boolean>) : (Boolean) -> Unit {
    override fun invoke(other: Boolean) {
        // Later calls are ignored once it has resumed or been cancelled.
        if (cont.isActive) cont.resume(other)
    }
}
