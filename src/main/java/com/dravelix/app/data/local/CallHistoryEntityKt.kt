/*
 * Converts between the network CallHistoryEntry and the Room CallHistoryEntity, copying every
 * shared field one to one. toEntity adds the owner and peer keys that the network model lacks, and
 * toEntry drops them again. JvmName fixes the generated Java class name.
 */
@file:JvmName("CallHistoryEntityKt")

package com.dravelix.app.data.local

import com.dravelix.app.network.CallHistoryEntry

/**
 * The caller supplies ownerUserId and peerId, which become the scope that forPeer and
 * replaceForPeer filter on.
 */
fun CallHistoryEntry.toEntity(
    ownerUserId: String,
    peerId: String,
): CallHistoryEntity =
    CallHistoryEntity(
        ownerUserId = ownerUserId,
        peerId = peerId,
        id = id,
        callId = callId,
        callerId = callerId,
        calleeId = calleeId,
        callerName = callerName,
        callerEmail = callerEmail,
        calleeName = calleeName,
        calleeEmail = calleeEmail,
        startedAt = startedAt,
        endedAt = endedAt,
        durationSeconds = durationSeconds,
        translationDurationSeconds = translationDurationSeconds,
        wasDelivered = wasDelivered,
        connectionProtocol = connectionProtocol,
        finalStatus = finalStatus,
    )

/**
 * Nullable names, emails and timestamps pass through unchanged.
 */
fun CallHistoryEntity.toEntry(): CallHistoryEntry =
    CallHistoryEntry(
        id = id,
        callId = callId,
        callerId = callerId,
        calleeId = calleeId,
        callerName = callerName,
        callerEmail = callerEmail,
        calleeName = calleeName,
        calleeEmail = calleeEmail,
        startedAt = startedAt,
        endedAt = endedAt,
        durationSeconds = durationSeconds,
        translationDurationSeconds = translationDurationSeconds,
        wasDelivered = wasDelivered,
        connectionProtocol = connectionProtocol,
        finalStatus = finalStatus,
    )
