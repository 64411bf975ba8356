/*
 * Models a user profile whose name, online, avatar and language fields each come in snake_case and
 * camelCase forms; the computed properties read the snake_case value first and fall back to the
 * camelCase one.
 */
package com.dravelix.app.network

data class UserProfile(
    val id: String,
    val email: String,
    val display_name: String? = null,
    val displayName: String? = null,
    val is_online: Boolean = false,
    val isOnline: Boolean = false,
    val last_seen_at: String? = null,
    val lastSeenAt: String? = null,
    val connection_status: String? = null,
    val avatar_url: String? = null,
    val avatarUrl: String? = null,
    val language_code: String? = null,
    val languageCode: String? = null,
    val country_code: String? = null,
    val last_activity_type: String? = null,
    val last_activity_at: String? = null,
    val last_activity_text: String? = null,
    val last_activity_direction: String? = null,
    val has_missed_call: Boolean = false,
    val has_unread_message: Boolean = false,
    val has_location_access: Boolean = false,
    val location_recorded_at: String? = null,
    val accessStatus: String? = null,
    val isAdmin: Boolean = false
) {
    /**
     * Ends at email, so the label is never null even when both name fields are.
     */
    val displayLabel: String get() = display_name ?: displayName ?: email
    val avatarPath: String? get() = avatar_url ?: avatarUrl
    val languagePath: String? get() = language_code ?: languageCode
    val isPendingIncoming: Boolean get() = accessStatus == "pendingIncoming"
    /**
     * A non-null connection_status wins even if the online flags disagree; otherwise either flag
     * being true gives "online".
     */
    val effectiveConnectionStatus: String
        get() = connection_status ?: if (is_online || isOnline) "online" else "offline"
}
