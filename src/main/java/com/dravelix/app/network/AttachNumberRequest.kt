package com.dravelix.app.network

data class AttachNumberRequest(val applicationId: String, val phoneNumber: String)
