/*
 * Carries own and peer codes and names; leader defaults to true.
 */
package com.dravelix.app.network

data class InternalFastStartResponse(
    val ownIso: String?,
    val ownName: String?,
    val peerIso: String?,
    val peerName: String?,
    val leader: Boolean = true,
)
