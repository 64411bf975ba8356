package com.dravelix.app.network

data class PhoneVerificationSendRequest(val phoneNumber: String)
