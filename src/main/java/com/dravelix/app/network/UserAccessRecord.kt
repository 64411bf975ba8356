/*
 * Pairs userId with targetUserId under an allowed flag; both timestamps are optional strings.
 */
package com.dravelix.app.network

data class UserAccessRecord(
    val id: String,
    val userId: String,
    val targetUserId: String,
    val allowed: Boolean,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
