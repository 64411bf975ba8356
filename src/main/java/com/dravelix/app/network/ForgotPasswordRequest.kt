package com.dravelix.app.network

data class ForgotPasswordRequest(val email: String)
