package com.dravelix.app.domain.telephony

import com.google.android.gms.tasks.OnSuccessListener

/** Adapts a Kotlin function to a Play Services [OnSuccessListener]. */
internal class TelnyxLineOnSuccessListener(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    /**
     * Forwards the task result unchanged, so the function may receive null.
     */
    override fun onSuccess(result: Any?) = function(result)
}
