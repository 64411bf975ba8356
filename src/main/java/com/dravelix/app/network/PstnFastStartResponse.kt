/*
 * Returns the ISO language codes for the own and peer sides, either possibly null.
 */
package com.dravelix.app.network

data class PstnFastStartResponse(
    val ownIso: String?,
    val peerIso: String?
)
