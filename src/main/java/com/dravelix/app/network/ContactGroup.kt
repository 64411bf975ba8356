/*
 * Describes a contact group: a preset flag and key, an optional cover, and a sort order defaulting
 * to zero.
 */
package com.dravelix.app.network

data class ContactGroup(
    val id: String,
    val name: String,
    val isPreset: Boolean = false,
    val presetKey: String? = null,
    val coverUrl: String? = null,
    val sortOrder: Int = 0
)
