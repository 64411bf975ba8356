/*
 * Describes one guest invitation: owner, access window, status timestamps, permissions, recipient
 * and link.
 */
package com.dravelix.app.network

/**
 * Only id is required; when built with only an id, audio and translation are allowed but chat is
 * not.
 */
data class InvitationResponse(
    val id: String,

    val ownerUserId: String? = null,
    val mode: String? = null,
    val accessDurationSeconds: Int = 0,
    val status: String? = null,
    val activatedAt: String? = null,
    val expiresAt: String? = null,
    val guestProfileId: String? = null,
    val allowAudio: Boolean = true,
    val allowChat: Boolean = false,
    val allowTranslation: Boolean = true,
    val recipientEmail: String? = null,
    val guestName: String? = null,
    val emailSentAt: String? = null,
    val createdAt: String? = null,
    val link: String? = null
)
