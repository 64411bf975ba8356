package com.dravelix.app.network

data class InternalFastTextRequest(val text: String)
