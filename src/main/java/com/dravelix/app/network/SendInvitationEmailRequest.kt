/*
 * Holds a recipient email and link; message stays null unless given.
 */
package com.dravelix.app.network

data class SendInvitationEmailRequest(
    val recipientEmail: String,
    val link: String,
    val message: String? = null
)
