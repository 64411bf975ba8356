/*
 * Suspending call-signalling contract in which every operation returns a Result holding a
 * CallSession, or a list of sessions for incoming calls.
 */
package com.dravelix.app.domain

interface CallSignalingService {
    suspend fun startCall(userId: String): Result<CallSession>
    suspend fun observeIncomingCalls(): Result<List<CallSession>>
    suspend fun observeCallState(callId: String): Result<CallSession>
    suspend fun acceptCall(callId: String): Result<CallSession>
    suspend fun declineCall(callId: String): Result<CallSession>
    suspend fun cancelCall(callId: String): Result<CallSession>
    suspend fun endCall(callId: String): Result<CallSession>
}
