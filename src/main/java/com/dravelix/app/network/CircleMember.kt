/*
 * Holds one user's membership in a circle. Only userId is required, and status defaults to
 * "pending", unlike Circle.myStatus.
 */
package com.dravelix.app.network

data class CircleMember(
    val circleId: String? = null,
    val userId: String,
    val status: String = "pending",
    val shareLocation: Boolean = false,
    val displayName: String? = null,
    val email: String? = null
)
