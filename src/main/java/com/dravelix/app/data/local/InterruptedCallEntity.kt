package com.dravelix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

// The last interrupted call of an owner user, one row per owner.
@Entity(tableName = "interrupted_call")
data class InterruptedCallEntity(
    @PrimaryKey val ownerUserId: String,
    val callId: String,
    val peerId: String?,
    val peerName: String?,
    val isIncoming: Boolean,
    val lastProtocolLabel: String?,
    val interruptedAtMs: Long
)
