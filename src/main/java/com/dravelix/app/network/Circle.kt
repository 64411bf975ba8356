/*
 * Immutable circle record in which only id, creatorId and name are required. Every other field has
 * a default, so callers may pass only the values they have.
 */
package com.dravelix.app.network

/**
 * Counts default to zero, isActive to true and myStatus to "accepted". Nothing here keeps
 * memberIds.size equal to memberCount.
 */
data class Circle(
    val id: String,
    val creatorId: String,
    val name: String,
    val comment: String? = null,
    val isCreator: Boolean = false,
    val isActive: Boolean = true,
    val memberCount: Int = 0,
    val pendingCount: Int = 0,
    val shareLocation: Boolean = false,
    val avatarUrl: String? = null,
    val createdAt: String? = null,
    val memberIds: List<String> = emptyList(),
    // Последнее сообщение чата круга
    val lastMessageText: String? = null,
    val lastMessageAt: String? = null,
    val lastActivityAt: String? = null,
    /** Статус текущего пользователя в этом круге. */
    val myStatus: String = "accepted"
)
