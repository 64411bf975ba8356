/*
 * Holds a new shared list's chat type and title, plus optional peer, circle, description and
 * deadline.
 */
package com.dravelix.app.network

data class CreateSharedListRequest(
    val chatType: String,
    val peerId: String? = null,
    val circleId: String? = null,
    val title: String,
    val description: String? = null,
    val deadlineAt: String? = null
)
