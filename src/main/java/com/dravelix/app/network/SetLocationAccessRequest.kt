/*
 * Pairs a viewer id with an allowed flag; durationSeconds stays null unless given.
 */
package com.dravelix.app.network

data class SetLocationAccessRequest(
    val viewerId: String,
    val allowed: Boolean,
    val durationSeconds: Int? = null
)
