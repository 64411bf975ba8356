/*
 * Room row for one cached call history entry, tagged with its owning user and peer so that one
 * table can hold histories for several accounts and conversations.
 */
package com.dravelix.app.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index serves the owner and peer filters in the lookup and delete queries.
 */
@Entity(
    tableName = "call_history_entity",
    indices = [Index(value = ["ownerUserId", "peerId"])],
)
data class CallHistoryEntity(
    val ownerUserId: String,
    val peerId: String,
    @PrimaryKey val id: String,
    val callId: String,
    val callerId: String,
    val calleeId: String,
    val callerName: String?,
    val callerEmail: String?,
    val calleeName: String?,
    val calleeEmail: String?,
    val startedAt: String?,
    val endedAt: String?,
    val durationSeconds: Int,
    val translationDurationSeconds: Int,
    val wasDelivered: Boolean,
    val connectionProtocol: String?,
    val finalStatus: String?,
)
