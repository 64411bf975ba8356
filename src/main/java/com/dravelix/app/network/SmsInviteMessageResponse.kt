package com.dravelix.app.network

data class SmsInviteMessageResponse(val message: String)
