package com.dravelix.app.network

data class SelfTranslationStartResponse(
    val sessionId: String,
    val remainingSeconds: Long = 0,
)
