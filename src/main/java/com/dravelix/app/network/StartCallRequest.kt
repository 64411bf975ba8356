/*
 * Names the callee to call; call type defaults to "audio" when omitted.
 */
package com.dravelix.app.network

data class StartCallRequest(
    val calleeId: String,
    val callType: String = "audio"
)
