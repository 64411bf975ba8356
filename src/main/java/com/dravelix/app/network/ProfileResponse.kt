/*
 * Immutable holder for one account's profile fields, with equality, hashing and copy() derived
 * from every constructor property.
 */
package com.dravelix.app.network

/**
 * Defaults apply only where a constructor call omits that argument; the balance is held as whole
 * cents in a Long.
 */
data class ProfileResponse(
    val id: String,
    val email: String,
    val displayName: String? = null,
    val countryCode: String? = null,
    val languageCode: String? = null,
    val avatarUrl: String? = null,
    val ringtoneUrl: String? = null,
    val ringtoneVolumePercent: Int = 80,
    val vibrateOnCall: Boolean = true,
    val balanceCents: Long = 0,
    val balanceCurrency: String? = null,
    val financialPlan: Int = 3,
    val translationEngine: String = "openai",
    val isAdmin: Boolean = false,
    val deviceRecognized: Boolean = false,
    val phoneVerified: Boolean = false,
    val verifiedPhoneNumber: String? = null
)
