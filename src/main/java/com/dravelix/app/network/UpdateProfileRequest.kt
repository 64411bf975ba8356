/*
 * Carries profile changes: every field is nullable, and the last two default to null.
 */
package com.dravelix.app.network

data class UpdateProfileRequest(
    val displayName: String?,
    val countryCode: String?,
    val languageCode: String?,
    val financialPlan: Int? = null,
    val translationEngine: String? = null
)
