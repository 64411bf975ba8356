/*
 * Describes a circle invitation. Only circleId and name are required, and the creator and
 * createdAt fields default to null.
 */
package com.dravelix.app.network

data class CircleInvitation(
    val circleId: String,
    val name: String,
    val comment: String? = null,
    val creatorId: String? = null,
    val creatorName: String? = null,
    val createdAt: String? = null
)
