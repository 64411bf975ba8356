/*
 * A comment with an empty body and not from support by default; id and timestamps may be null.
 */
package com.dravelix.app.network

data class TelnyxComment(
    val id: String? = null,
    val body: String = "",
    val fromSupport: Boolean = false,
    val createdAt: String? = null,
    val readAt: String? = null,
)
