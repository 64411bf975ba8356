package com.dravelix.app.network

data class PushTokenRequest(val token: String)
