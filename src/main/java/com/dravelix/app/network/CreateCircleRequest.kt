/*
 * Carries a new circle's name, optional comment and member IDs, which default to none.
 */
package com.dravelix.app.network

data class CreateCircleRequest(
    val name: String,
    val comment: String? = null,
    val memberIds: List<String> = emptyList()
)
