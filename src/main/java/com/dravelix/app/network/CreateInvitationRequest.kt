/*
 * Holds an invitation's duration and guest name; channel, translation flag and source have
 * defaults.
 */
package com.dravelix.app.network

data class CreateInvitationRequest(
    val durationSeconds: Int,
    val channel: String = "call",
    val allowTranslation: Boolean = true,
    val guestName: String,
    val source: String = "web_invite"
)
