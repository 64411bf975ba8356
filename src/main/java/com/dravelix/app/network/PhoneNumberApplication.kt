package com.dravelix.app.network

// ── Phone Number Applications ─────────────────────────────────────────────────

data class PhoneNumberApplication(
    val id: String,
    val userId: String,
    val countryCode: String,
    val phoneNumberType: String,
    val requirementGroupId: String? = null,
    val status: String,
    val rejectionComment: String? = null,
    val lastPolledAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val phoneNumber: String? = null,
    val numberOrderId: String? = null,
    val numberOrderStatus: String? = null,
    val outgoingNumber: String? = null,
)
