package com.dravelix.app.network

data class PhoneVerificationConfirmRequest(val code: String)
