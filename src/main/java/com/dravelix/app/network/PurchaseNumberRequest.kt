package com.dravelix.app.network

data class PurchaseNumberRequest(val applicationId: String, val phoneNumber: String)
