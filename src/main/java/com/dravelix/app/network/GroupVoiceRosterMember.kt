/*
 * Describes one member by required user id, optional display name, and a connected flag that
 * defaults to false.
 */
package com.dravelix.app.network

data class GroupVoiceRosterMember(val userId: String, val displayName: String? = null, val connected: Boolean = false)
