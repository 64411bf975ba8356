package com.dravelix.app.network

// --- My Phone Numbers ---

data class MyPhoneNumber(
    val id: String,
    val phoneNumber: String,
    val countryCode: String? = null,
    val numberType: String? = null,
    val status: String,
    val isOutgoing: Boolean = false,
    val requestId: String? = null,
)
