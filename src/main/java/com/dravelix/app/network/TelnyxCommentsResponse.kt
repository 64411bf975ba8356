/*
 * Wraps a list of comments, which is empty when none is given.
 */
package com.dravelix.app.network

data class TelnyxCommentsResponse(
    val comments: List<TelnyxComment> = emptyList(),
)
